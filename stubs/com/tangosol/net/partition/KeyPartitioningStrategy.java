// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.partition;

/**
 * Decides the partition of a key.
 */
public interface KeyPartitioningStrategy
    {
    // ----- inner interface: PartitionAwareKey -----------------------------

    /**
     * A key that names its own partition.
     */
    public interface PartitionAwareKey
        {
        /**
         * Return the partition of the key.
         */
        public int getPartitionId();
        }
    }
