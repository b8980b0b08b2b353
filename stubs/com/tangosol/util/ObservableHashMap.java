// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that tells its listeners, synchronously on the changing thread and after the
 * change, about each insert, update and removal made through put, putAll, remove and
 * Entry.setValue.
 */
public class ObservableHashMap
        extends HashMap
        implements ObservableMap
    {
    // ----- ObservableMap methods ------------------------------------------

    @Override
    public void addMapListener(MapListener listener)
        {
        f_listeners.add(listener);
        }

    // ----- Map methods ----------------------------------------------------

    @Override
    public synchronized Object get(Object oKey)
        {
        return super.get(oKey);
        }

    @Override
    public Object put(Object oKey, Object oValue)
        {
        boolean fInsert;
        Object  oOld;
        synchronized (this)
            {
            fInsert = !containsKey(oKey);
            oOld    = super.put(oKey, oValue);
            }
        dispatch(fInsert ? INSERTED : UPDATED, oKey, oValue);
        return oOld;
        }

    @Override
    public void putAll(Map map)
        {
        for (Object o : map.entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            put(entry.getKey(), entry.getValue());
            }
        }

    @Override
    public Object remove(Object oKey)
        {
        boolean fPresent;
        Object  oOld;
        synchronized (this)
            {
            fPresent = containsKey(oKey);
            oOld     = super.remove(oKey);
            }
        if (fPresent)
            {
            dispatch(DELETED, oKey, null);
            }
        return oOld;
        }

    /**
     * Return the entries; {@code setValue} on an entry is a {@link #put}.
     */
    @Override
    public Set entrySet()
        {
        Set setEntries = super.entrySet();
        return new AbstractSet()
            {
            public int size()
                {
                return setEntries.size();
                }

            public Iterator iterator()
                {
                Iterator iter = setEntries.iterator();
                return new Iterator()
                    {
                    public boolean hasNext()
                        {
                        return iter.hasNext();
                        }

                    public Object next()
                        {
                        return new AbstractMap.SimpleEntry((Map.Entry) iter.next())
                            {
                            public Object setValue(Object oValue)
                                {
                                super.setValue(oValue);
                                return put(getKey(), oValue);
                                }
                            };
                        }
                    };
                }
            };
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Tell every listener about a change.
     */
    protected void dispatch(int nId, Object oKey, Object oValueNew)
        {
        // The event holds only the key and the new value, which is null for a removal. A Coherence
        // MapEvent also carries the old value, but events from this stub never do.
        MapEvent evt = new MapEvent(this, oKey, oValueNew);
        for (EventListener l : f_listeners.listeners())
            {
            MapListener listener = (MapListener) l;
            switch (nId)
                {
                case INSERTED: listener.entryInserted(evt); break;
                case UPDATED:  listener.entryUpdated(evt);  break;
                default:       listener.entryDeleted(evt);  break;
                }
            }
        }

    // ----- constants and data members -------------------------------------

    private static final int INSERTED = 1;
    private static final int UPDATED  = 2;
    private static final int DELETED  = 3;

    /**
     * The registered MapListeners.
     */
    private final Listeners f_listeners = new Listeners();
    }
