// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.partition.cache.EntryEvent;

import java.util.Collections;
import java.util.Map;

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

    public void setBackingMap(Map map)
        {
        m_map = map;
        }

    private Map m_map;

    private final BackingMapContext f_ctx = ((PartitionedCache) get_Parent()).new StorageContext(this);

    private final PartitionedCache.Dispatcher f_dispatcher = new PartitionedCache.Dispatcher(
            Collections.singleton(EntryEvent.Type.INSERTED));
    }
