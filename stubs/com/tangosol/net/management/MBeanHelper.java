// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.management;

import com.tangosol.net.CacheService;

import java.util.Map;

/**
 * Registers the MBeans of caches.
 */
public class MBeanHelper
    {
    /**
     * Register the MBean of a cache; the stand-in has no cache MBeans, so nothing is registered.
     *
     * @param service     the cache's service
     * @param sCacheName  the cache's name
     * @param sContext    the name's context, such as "tier=back"
     * @param map         the cache's map
     */
    public static void registerCacheMBean(CacheService service, String sCacheName, String sContext, Map map)
        {
        }
    }
