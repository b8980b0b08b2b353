// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * Identifies the kind of socket a connection uses; the stand-in only uses plain TCP sockets.
 */
public interface SocketProvider
    {
    }
