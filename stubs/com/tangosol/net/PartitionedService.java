// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.net.partition.PartitionListener;

import java.util.Set;

/**
 * A service whose data is split into partitions owned by its members.
 */
public interface PartitionedService
        extends Service
    {
    /**
     * Return the number of partitions.
     */
    public int getPartitionCount();

    /**
     * Return the members that may own partitions.
     */
    public Set getOwnershipEnabledMembers();

    /**
     * Add a listener for partition events.
     */
    public void addPartitionListener(PartitionListener listener);

    /**
     * Remove a listener for partition events.
     */
    public void removePartitionListener(PartitionListener listener);
    }
