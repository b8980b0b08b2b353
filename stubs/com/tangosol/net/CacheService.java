// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * A service that stores caches.
 */
public interface CacheService
        extends Service
    {
    /**
     * Return the manager that creates the backing maps of the service.
     */
    public BackingMapManager getBackingMapManager();
    }
