// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;

/**
 * A child component that the service's initialiser creates; it has no behaviour here.
 */
public class Grid$ReceiveQueue
        extends Component
    {
    /**
     * Construct the child.
     */
    public Grid$ReceiveQueue(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }
    }
