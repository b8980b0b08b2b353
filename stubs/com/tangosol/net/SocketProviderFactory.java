// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * Holder of the socket providers.
 */
public class SocketProviderFactory
    {
    /**
     * The provider of plain TCP sockets.
     */
    public static final SocketProvider DEFAULT_SOCKET_PROVIDER = new SocketProvider()
        {
        };
    }
