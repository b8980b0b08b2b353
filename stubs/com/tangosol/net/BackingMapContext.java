// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.util.InvocableMap;

/**
 * The storage side of one cache of a service.
 */
public interface BackingMapContext
    {
    /**
     * Return the cache name.
     */
    public String getCacheName();

    /**
     * Return the context of the service that owns the cache.
     */
    public BackingMapManagerContext getManagerContext();

    /**
     * Return a writable entry for the key in internal form, enlisted in the current unit of work.
     */
    public InvocableMap.Entry getBackingMapEntry(Object oKey);

    /**
     * Return a read-only entry for the key in internal form.
     */
    public InvocableMap.Entry getReadOnlyEntry(Object oKey);
    }
