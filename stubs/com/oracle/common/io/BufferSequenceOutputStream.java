// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A stream collecting bytes into a {@link BufferSequence}.
 */
public class BufferSequenceOutputStream
        extends DataOutputStream
    {
    /**
     * Construct a stream.
     *
     * @param manager  the buffer manager (the stand-in buffers on the heap)
     */
    public BufferSequenceOutputStream(BufferManager manager)
        {
        super(new ByteArrayOutputStream());
        }

    /**
     * Return the bytes written so far as a sequence.
     *
     * @return the sequence
     */
    public BufferSequence toBufferSequence()
        {
        return new BufferSequence(((ByteArrayOutputStream) out).toByteArray());
        }
    }
