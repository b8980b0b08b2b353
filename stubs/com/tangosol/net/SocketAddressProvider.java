// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import java.net.SocketAddress;

/**
 * Supplies the addresses to try when connecting.
 */
public interface SocketAddressProvider
    {
    /**
     * Return the next address to try, or null if there is none left.
     */
    public SocketAddress getNextAddress();
    }
