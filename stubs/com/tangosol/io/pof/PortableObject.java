// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import java.io.IOException;

/**
 * A user type that writes and reads its own properties, by index.
 */
public interface PortableObject
    {
    /**
     * Restore the state from the reader.
     *
     * @param in  the reader
     *
     * @throws IOException on a read error
     */
    void readExternal(PofReader in)
            throws IOException;

    /**
     * Write the state to the writer.
     *
     * @param out  the writer
     *
     * @throws IOException on a write error
     */
    void writeExternal(PofWriter out)
            throws IOException;
    }
