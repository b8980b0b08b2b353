// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.EventObject;

/**
 * A change to one key of an {@link ObservableMap}.
 */
public class MapEvent
        extends EventObject
    {
    /**
     * Create an event.
     *
     * @param map        the map that changed
     * @param oKey       the key
     * @param oValueNew  the new value (null for a removal)
     */
    public MapEvent(ObservableMap map, Object oKey, Object oValueNew)
        {
        super(map);
        f_oKey      = oKey;
        f_oValueNew = oValueNew;
        }

    /**
     * Return the key.
     */
    public Object getKey()
        {
        return f_oKey;
        }

    /**
     * Return the new value (null for a removal).
     */
    public Object getNewValue()
        {
        return f_oValueNew;
        }

    private final Object f_oKey;

    private final Object f_oValueNew;
    }
