// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;

/**
 * A part of the grid runtime's service that the stand-in does not model; it exists as a child
 * or message class of the service.
 */
public class PartitionedCache$ResultInfo
        extends Component
    {
    public PartitionedCache$ResultInfo(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public static Class get_CLASS()
        {
        return PartitionedCache$ResultInfo.class;
        }
    }
