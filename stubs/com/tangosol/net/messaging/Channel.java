// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.messaging;

/**
 * A channel messages travel on; federation messages use none.
 */
public interface Channel
    {
    }
