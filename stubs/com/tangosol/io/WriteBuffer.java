// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

import com.tangosol.util.Binary;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A growable buffer that bytes are written to.
 */
public interface WriteBuffer
    {
    /**
     * Return a stream appending to this buffer.
     *
     * @return the stream
     */
    BufferOutput getBufferOutput();

    /**
     * Return the bytes written so far.
     *
     * @return a snapshot of the contents
     */
    ReadBuffer getReadBuffer();

    /**
     * Return the bytes written so far as a Binary.
     *
     * @return a snapshot of the contents
     */
    Binary toBinary();

    // ----- inner interface: BufferOutput ----------------------------------

    /**
     * A data stream that can also copy whole buffers.
     */
    interface BufferOutput
            extends DataOutput
        {
        /**
         * Write all the bytes of the given buffer.
         *
         * @param buf  the buffer
         *
         * @throws IOException on a write error
         */
        void writeBuffer(ReadBuffer buf)
                throws IOException;
        }
    }
