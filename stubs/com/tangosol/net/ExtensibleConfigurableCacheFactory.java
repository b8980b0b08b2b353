// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.coherence.config.scheme.CachingScheme;
import com.tangosol.coherence.config.scheme.RamJournalScheme;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.events.internal.Registry;
import com.tangosol.util.Base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache factory driven by the cache configuration.
 */
public class ExtensibleConfigurableCacheFactory
        extends Base
        implements ConfigurableCacheFactory
    {
    // ----- ConfigurableCacheFactory methods -------------------------------

    @Override
    public NamedCache ensureCache(String sCacheName, ClassLoader loader)
        {
        throw new UnsupportedOperationException();
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the registry of event interceptors and dispatchers; it is also an
     * {@link com.tangosol.net.events.EventDispatcherRegistry}.
     */
    public InterceptorRegistry getInterceptorRegistry()
        {
        return f_registry;
        }

    // ----- inner class: Manager -------------------------------------------

    /**
     * The backing map manager of a cache service created by this factory.
     */
    public static class Manager
            implements BackingMapManager
        {
        /**
         * Create the manager for the factory.
         */
        public Manager(ExtensibleConfigurableCacheFactory factory)
            {
            f_factory = factory;
            }

        // ----- BackingMapManager methods ----------------------------------

        @Override
        public ExtensibleConfigurableCacheFactory getCacheFactory()
            {
            return f_factory;
            }

        @Override
        public void init(BackingMapManagerContext context)
            {
            m_context = context;
            }

        /**
         * Create a plain map for the named cache and remember it.
         */
        @Override
        public Map instantiateBackingMap(String sName)
            {
            Map map = new ConcurrentHashMap();
            setBackingMap(sName, map);
            return map;
            }

        // ----- Manager methods --------------------------------------------

        /**
         * Create the map that keeps the backups of the named cache; the stand-in keeps
         * no backups, so it is a plain map that nothing fills.
         */
        public Map instantiateBackupMap(String sName)
            {
            return new ConcurrentHashMap();
            }

        /**
         * Forget the backing map of the named cache.
         */
        public void releaseBackingMap(String sName, Map map)
            {
            f_mapBackingMaps.remove(sName, map);
            }

        /**
         * Remember the backing map of the named cache.
         */
        public void setBackingMap(String sName, Map map)
            {
            f_mapBackingMaps.put(sName, map);
            }

        /**
         * Return the context given to {@link #init}, or null before that.
         */
        public BackingMapManagerContext getContext()
            {
            return m_context;
            }

        /**
         * Return the caching scheme that the cache configuration maps the cache name to.
         */
        public CachingScheme findCachingScheme(String sCacheName)
            {
            throw new UnsupportedOperationException();
            }

        /**
         * Return the parameter resolver for the named cache.
         */
        public ParameterResolver getResolver(String sCacheName)
            {
            throw new UnsupportedOperationException();
            }

        // ----- data members -----------------------------------------------

        /**
         * The factory that created this manager.
         */
        private final ExtensibleConfigurableCacheFactory f_factory;

        /**
         * The backing maps by cache name.
         */
        private final Map<String, Map> f_mapBackingMaps = new ConcurrentHashMap<>();

        /**
         * The context of the service.
         */
        private volatile BackingMapManagerContext m_context;
        }

    // ----- inner class: PartitionedBackingMapManager ----------------------

    /**
     * The manager of the maps that store one cache partition by partition; the stand-in
     * keeps one map per cache, so it adds nothing to {@link Manager}.
     */
    public static class PartitionedBackingMapManager
            extends Manager
        {
        /**
         * Create the manager for one cache of the factory.
         */
        public PartitionedBackingMapManager(ExtensibleConfigurableCacheFactory factory,
                MapBuilder.Dependencies dependencies, ParameterResolver resolver, RamJournalScheme scheme)
            {
            super(factory);
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The interceptor and dispatcher registry.
     */
    private final Registry f_registry = new Registry();
    }
