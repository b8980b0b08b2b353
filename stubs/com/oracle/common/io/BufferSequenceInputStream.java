// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A stream reading the bytes of a {@link BufferSequence}.
 */
public class BufferSequenceInputStream
        extends DataInputStream
    {
    /**
     * Construct a stream over the given sequence.
     *
     * @param seq  the sequence to read
     */
    public BufferSequenceInputStream(BufferSequence seq)
        {
        super(new ByteArrayInputStream(seq.toByteArray()));
        }
    }
