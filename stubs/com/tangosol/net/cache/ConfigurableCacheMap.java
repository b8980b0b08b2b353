// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.cache;

/**
 * A cache with a size limit and an eviction policy.
 */
public interface ConfigurableCacheMap
    {
    /**
     * Set the policy that chooses the entries to evict.
     */
    public void setEvictionPolicy(EvictionPolicy policy);

    /**
     * Set the size limit, in units.
     */
    public void setHighUnits(int cUnits);

    // ----- inner interface: Entry -----------------------------------------

    /**
     * An entry of the cache.
     */
    public interface Entry
        {
        }

    // ----- inner interface: EvictionPolicy --------------------------------

    /**
     * Chooses the entries to evict when the cache exceeds its limit.
     */
    public interface EvictionPolicy
        {
        /**
         * Called when the entry was used.
         */
        public void entryTouched(Entry entry);

        /**
         * Called when the cache must shrink to at most cMaximum units.
         */
        public void requestEviction(int cMaximum);

        /**
         * Return the policy name.
         */
        public String getName();
        }
    }
