// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * Writes and reads the properties of one user type.
 */
public interface PofSerializer
    {
    /**
     * Write the properties of the object.
     *
     * @param out  the writer
     * @param o    the object
     *
     * @throws IOException on a write error
     */
    void serialize(PofWriter out, Object o)
            throws IOException;

    /**
     * Create an object from the properties.
     *
     * @param in  the reader
     *
     * @return the object
     *
     * @throws IOException on a read error
     */
    Object deserialize(PofReader in)
            throws IOException;
    }
