// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link WriteBuffer.BufferOutput} writing to another data output.
 */
public class WrapperBufferOutput
        extends DataOutputStream
        implements WriteBuffer.BufferOutput
    {
    /**
     * Construct a WrapperBufferOutput.
     *
     * @param out  the output to write to
     */
    public WrapperBufferOutput(DataOutput out)
        {
        super(out instanceof OutputStream ? (OutputStream) out : new OutputStream()
            {
            @Override
            public void write(int b)
                    throws IOException
                {
                out.write(b);
                }

            @Override
            public void write(byte[] ab, int of, int cb)
                    throws IOException
                {
                out.write(ab, of, cb);
                }
            });
        }

    // ----- BufferOutput methods -------------------------------------------

    @Override
    public void writeBuffer(ReadBuffer buf)
            throws IOException
        {
        byte[] ab = new byte[buf.length()];
        buf.getBufferInput().readFully(ab);
        write(ab);
        }
    }
