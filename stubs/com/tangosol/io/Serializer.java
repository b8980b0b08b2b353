// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

import java.io.IOException;

/**
 * Turns objects into bytes and back.
 */
public interface Serializer
    {
    /**
     * Write the object to the stream.
     *
     * @param out  the stream
     * @param o    the object (may be null)
     *
     * @throws IOException on a write error
     */
    void serialize(WriteBuffer.BufferOutput out, Object o)
            throws IOException;

    /**
     * Read an object from the stream.
     *
     * @param in  the stream
     *
     * @return the object (may be null)
     *
     * @throws IOException on a read error
     */
    Object deserialize(ReadBuffer.BufferInput in)
            throws IOException;
    }
