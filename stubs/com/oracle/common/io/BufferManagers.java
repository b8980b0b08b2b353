// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.io;

/**
 * Holder of the shared buffer managers.
 */
public class BufferManagers
    {
    /**
     * Return the manager of buffers used for network I/O.
     *
     * @return the network buffer manager
     */
    public static BufferManager getNetworkDirectManager()
        {
        return NETWORK;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The network buffer manager.
     */
    private static final BufferManager NETWORK = new BufferManager() {};
    }
