// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * Creates caches from the cache configuration.
 */
public interface ConfigurableCacheFactory
    {
    /**
     * Return the named cache, creating it and its service if needed.
     */
    public NamedCache ensureCache(String sCacheName, ClassLoader loader);
    }
