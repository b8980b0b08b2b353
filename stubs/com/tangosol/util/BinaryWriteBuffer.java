// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.io.WriteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A {@link WriteBuffer} whose contents are read back as a {@link Binary}.
 */
public class BinaryWriteBuffer
        implements WriteBuffer
    {
    /**
     * Construct a BinaryWriteBuffer.
     *
     * @param cb  the initial capacity
     */
    public BinaryWriteBuffer(int cb)
        {
        f_stream = new ByteArrayOutputStream(cb);
        }

    // ----- WriteBuffer methods --------------------------------------------

    @Override
    public BufferOutput getBufferOutput()
        {
        return new WrapperBufferOutput(new DataOutputStream(f_stream));
        }

    @Override
    public ReadBuffer getReadBuffer()
        {
        return toBinary();
        }

    @Override
    public Binary toBinary()
        {
        return new Binary(f_stream.toByteArray());
        }

    // ----- data members ---------------------------------------------------

    /**
     * The bytes written so far.
     */
    private final ByteArrayOutputStream f_stream;
    }
