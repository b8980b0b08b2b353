// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * A partitioned cache service.
 */
public interface DistributedCacheService
        extends CacheService, PartitionedService
    {
    /**
     * Return true if this member stores data for the service.
     */
    public boolean isLocalStorageEnabled();
    }
