// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util;

import com.oracle.common.net.exabus.Depot;

/**
 * The socket resources shared by the services of this member.
 */
public class SocketManager
    {
    /**
     * Return the depot that resolves message bus end point names.
     */
    public Depot getDepot()
        {
        return f_depot;
        }

    /**
     * The depot shared by every caller on this member.
     */
    private final Depot f_depot = new Depot();
    }
