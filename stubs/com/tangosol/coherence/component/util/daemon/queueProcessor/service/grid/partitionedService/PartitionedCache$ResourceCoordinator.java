// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;

/**
 * A child component that the service's initialiser creates; it has no behaviour here.
 */
public class PartitionedCache$ResourceCoordinator
        extends Component
    {
    /**
     * Construct the child.
     */
    public PartitionedCache$ResourceCoordinator(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }
    }
