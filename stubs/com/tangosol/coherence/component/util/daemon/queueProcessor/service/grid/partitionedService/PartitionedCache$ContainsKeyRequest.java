// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

/**
 * A part of the grid service that is only named in a component's child-class map.
 */
public class PartitionedCache$ContainsKeyRequest
    {
    /**
     * Return this class.
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$ContainsKeyRequest.class;
        }
    }
