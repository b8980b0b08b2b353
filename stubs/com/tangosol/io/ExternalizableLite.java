// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A type that writes and reads its own state to a data stream.
 */
public interface ExternalizableLite
        extends Serializable
    {
    /**
     * Restore the state from the stream.
     *
     * @param in  the stream
     *
     * @throws IOException on a read error
     */
    void readExternal(DataInput in)
            throws IOException;

    /**
     * Write the state to the stream.
     *
     * @param out  the stream
     *
     * @throws IOException on a write error
     */
    void writeExternal(DataOutput out)
            throws IOException;
    }
