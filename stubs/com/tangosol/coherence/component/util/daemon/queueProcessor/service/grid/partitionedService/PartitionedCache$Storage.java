// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.partition.ObservableSplittingBackingCache;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The storage of one cache of the service: its backing map of binary keys and values.
 */
public class PartitionedCache$Storage
        extends Component
    {
    public PartitionedCache$Storage(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public static Class get_CLASS()
        {
        return PartitionedCache$Storage.class;
        }

    public String getCacheName()
        {
        return get_Name();
        }

    /**
     * @return the dispatcher of the storage's entry events
     */
    public EventDispatcher getEventDispatcher()
        {
        return f_dispatcher;
        }

    /**
     * @return the backing map if it is a configurable cache map, else null
     */
    public ConfigurableCacheMap getBackingConfigurableCache()
        {
        return m_map instanceof ConfigurableCacheMap ? (ConfigurableCacheMap) m_map : null;
        }

    /**
     * @return the context of the storage's backing map
     */
    public BackingMapContext getBackingMapContext()
        {
        return f_ctx;
        }

    public Map getBackingMap()
        {
        return m_map;
        }

    /**
     * Set the backing map; the grid runtime's splitting backing cache (that of the internal
     * caches) is a configurable cache map, so it is wrapped in one.
     */
    public void setBackingMap(Map map)
        {
        m_map = map instanceof ObservableSplittingBackingCache ? new BackingCache(map) : map;
        }

    private Map m_map;

    private final BackingMapContext f_ctx = ((PartitionedCache) get_Parent()).new StorageContext(this);

    private final PartitionedCache.Dispatcher f_dispatcher = new PartitionedCache.Dispatcher(
            Collections.singleton(EntryEvent.Type.INSERTED));

    // ----- inner class: BackingCache --------------------------------------

    /**
     * A configurable cache map over a backing map: one unit per entry; an insert past the
     * high units asks the eviction policy to evict down to them.
     */
    public static class BackingCache
            extends AbstractMap
            implements ConfigurableCacheMap
        {
        /**
         * Wrap the backing map.
         */
        public BackingCache(Map map)
            {
            f_map = map;
            }

        @Override
        public Object put(Object oKey, Object oValue)
            {
            Object         oOld   = f_map.put(oKey, oValue);
            int            cHigh  = m_cHighUnits;
            EvictionPolicy policy = m_policy;
            if (oOld == null && policy != null && cHigh > 0 && f_map.size() > cHigh)
                {
                policy.requestEviction(cHigh);
                }
            return oOld;
            }

        @Override
        public Object get(Object oKey)
            {
            return f_map.get(oKey);
            }

        @Override
        public boolean containsKey(Object oKey)
            {
            return f_map.containsKey(oKey);
            }

        @Override
        public Object remove(Object oKey)
            {
            return f_map.remove(oKey);
            }

        @Override
        public int size()
            {
            return f_map.size();
            }

        @Override
        public Set entrySet()
            {
            return f_map.entrySet();
            }

        @Override
        public void setEvictionPolicy(EvictionPolicy policy)
            {
            m_policy = policy;
            }

        @Override
        public void setHighUnits(int cUnits)
            {
            m_cHighUnits = cUnits;
            }

        private final Map f_map;

        private volatile EvictionPolicy m_policy;

        private volatile int m_cHighUnits;
        }
    }
