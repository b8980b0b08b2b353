// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util;

import com.oracle.common.net.exabus.Depot;

/**
 * The cluster's socket management.
 */
public class SocketManager
    {
    /**
     * @return the depot that resolves message bus endpoints
     */
    public Depot getDepot()
        {
        return f_depot;
        }

    private final Depot f_depot = new Depot();
    }
