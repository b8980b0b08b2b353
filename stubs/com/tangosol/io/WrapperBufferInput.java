// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link ReadBuffer.BufferInput} reading from another data input.
 */
public class WrapperBufferInput
        extends DataInputStream
        implements ReadBuffer.BufferInput
    {
    /**
     * Construct a WrapperBufferInput.
     *
     * @param in  the input to read from
     */
    public WrapperBufferInput(DataInput in)
        {
        super(new CountingStream(in));
        }

    // ----- BufferInput methods --------------------------------------------

    @Override
    public int getOffset()
        {
        return ((CountingStream) in).m_cb;
        }

    // ----- inner class: CountingStream ------------------------------------

    /**
     * An InputStream over a DataInput that counts the bytes read.
     */
    private static class CountingStream
            extends InputStream
        {
        CountingStream(DataInput in)
            {
            f_in     = in;
            f_stream = in instanceof InputStream ? (InputStream) in : null;
            }

        @Override
        public int read()
                throws IOException
            {
            int n;
            if (f_stream == null)
                {
                try
                    {
                    n = f_in.readUnsignedByte();
                    }
                catch (EOFException e)
                    {
                    n = -1;
                    }
                }
            else
                {
                n = f_stream.read();
                }
            if (n >= 0)
                {
                m_cb++;
                }
            return n;
            }

        @Override
        public int read(byte[] ab, int of, int cb)
                throws IOException
            {
            if (f_stream == null)
                {
                return super.read(ab, of, cb);
                }
            int cbRead = f_stream.read(ab, of, cb);
            if (cbRead > 0)
                {
                m_cb += cbRead;
                }
            return cbRead;
            }

        /**
         * The input read from.
         */
        private final DataInput f_in;

        /**
         * The input as a stream, or null if it is not one.
         */
        private final InputStream f_stream;

        /**
         * The number of bytes read.
         */
        private int m_cb;
        }
    }
