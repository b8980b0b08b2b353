// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.Map;

/**
 * A map that reports its changes to {@link MapListener}s.
 */
public interface ObservableMap
        extends Map
    {
    /**
     * Add a listener for every change of the map.
     */
    void addMapListener(MapListener listener);
    }
