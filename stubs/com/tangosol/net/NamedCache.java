// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.ObservableMap;

/**
 * A cache of a cache service, seen by its clients.
 */
public interface NamedCache
        extends InvocableMap, ObservableMap
    {
    }
