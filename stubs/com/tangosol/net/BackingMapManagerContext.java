// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.oracle.common.base.Converter;

/**
 * The storage side of a cache service, as seen by its backing map manager.
 */
public interface BackingMapManagerContext
    {
    /**
     * Return the service.
     */
    public CacheService getCacheService();

    /**
     * Return the backing map manager of the service.
     */
    public BackingMapManager getManager();

    /**
     * Return the class loader of the service.
     */
    public ClassLoader getClassLoader();

    /**
     * Return the context of the named cache, or null if this member has no storage for it.
     */
    public BackingMapContext getBackingMapContext(String sCacheName);

    /**
     * Return the partition of the key in internal form.
     */
    public int getKeyPartition(Object oKey);

    /**
     * Return the converter from internal to object form for keys.
     */
    public Converter getKeyFromInternalConverter();

    /**
     * Return the converter from object to internal form for keys.
     */
    public Converter getKeyToInternalConverter();

    /**
     * Return the converter from internal to object form for values.
     */
    public Converter getValueFromInternalConverter();

    /**
     * Return the converter from object to internal form for values.
     */
    public Converter getValueToInternalConverter();
    }
