// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataInput;

/**
 * A readable, immutable run of bytes.
 */
public interface ReadBuffer
    {
    /**
     * Return the number of bytes.
     *
     * @return the length
     */
    int length();

    /**
     * Return a stream reading this buffer from its start.
     *
     * @return the stream
     */
    BufferInput getBufferInput();

    /**
     * Return a part of this buffer.
     *
     * @param of  the offset of the part
     * @param cb  the length of the part
     *
     * @return the part
     */
    ReadBuffer getReadBuffer(int of, int cb);

    /**
     * Return the bytes of this buffer as a Binary.
     *
     * @return the Binary
     */
    Binary toBinary();

    // ----- inner interface: BufferInput -----------------------------------

    /**
     * A data stream over a buffer that knows its position.
     */
    interface BufferInput
            extends DataInput
        {
        /**
         * Return the number of bytes read so far.
         *
         * @return the offset
         */
        int getOffset();
        }
    }
