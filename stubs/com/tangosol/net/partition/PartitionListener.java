// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.partition;

/**
 * Receives the partition events of a service.
 */
public interface PartitionListener
    {
    /**
     * Handle the event.
     */
    public void onPartitionEvent(PartitionEvent evt);
    }
