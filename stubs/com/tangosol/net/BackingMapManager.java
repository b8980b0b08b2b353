// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import java.util.Map;

/**
 * Creates the maps that store the data of a cache service.
 */
public interface BackingMapManager
    {
    /**
     * Return the cache factory that created this manager.
     */
    public ConfigurableCacheFactory getCacheFactory();

    /**
     * Called once by the service before any backing map is created.
     */
    public void init(BackingMapManagerContext context);

    /**
     * Create the map that stores the entries of the named cache.
     */
    public Map instantiateBackingMap(String sName);
    }
