// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.partition;

import com.tangosol.net.BackingMapManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The backing map of a cache whose partitions the grid runtime stores apart; the stand-in
 * keeps all partitions in this one map.
 */
public class ObservableSplittingBackingCache
        extends ConcurrentHashMap
    {
    /**
     * Create the map of the named cache; the stand-in does not use the manager.
     */
    public ObservableSplittingBackingCache(BackingMapManager manager, String sName)
        {
        }
    }
