// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.coherence.config.scheme.CachingScheme;
import com.tangosol.coherence.config.scheme.DistributedScheme;
import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.coherence.config.scheme.RamJournalScheme;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.config.expression.PropertiesParameterResolver;
import com.tangosol.config.xml.XmlInjector;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.events.internal.Registry;
import com.tangosol.util.Base;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * The cache factory driven by the cache configuration.
 */
public class ExtensibleConfigurableCacheFactory
        extends Base
        implements ConfigurableCacheFactory
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create the factory from a configuration holding {@code <caching-scheme-mapping>} (cache
     * name patterns, where a trailing "*" matches any rest, mapped to scheme names) and
     * {@code <caching-schemes>} (the federated schemes).
     *
     * @param xml  the configuration element
     */
    public ExtensibleConfigurableCacheFactory(Element xml)
        {
        for (Element xmlMapping : XmlInjector.getChildren(XmlInjector.getChild(xml, "caching-scheme-mapping")))
            {
            f_mapPattern.put(XmlInjector.getChild(xmlMapping, "cache-name").getTextContent().trim(),
                    XmlInjector.getChild(xmlMapping, "scheme-name").getTextContent().trim());
            }
        for (Element xmlScheme : XmlInjector.getChildren(XmlInjector.getChild(xml, "caching-schemes")))
            {
            if (!xmlScheme.getTagName().equals("federated-scheme"))
                {
                throw new IllegalArgumentException("Unsupported scheme <" + xmlScheme.getTagName() + ">");
                }
            FederatedScheme scheme = XmlInjector.inject(new FederatedScheme(), xmlScheme);
            f_mapScheme.put(scheme.getSchemeName(), scheme);
            }
        }

    // ----- ConfigurableCacheFactory methods -------------------------------

    @Override
    public NamedCache ensureCache(String sCacheName, ClassLoader loader)
        {
        return ensureService(findScheme(sCacheName)).ensureCache(sCacheName);
        }

    // ----- ExtensibleConfigurableCacheFactory methods ---------------------

    /**
     * Start the service of every configured scheme.
     */
    public void startServices()
        {
        for (DistributedScheme scheme : f_mapScheme.values())
            {
            ensureService(scheme);
            }
        }

    /**
     * Stop every service and the cluster.
     */
    public void shutdown()
        {
        for (PartitionedCache service : f_setService)
            {
            service.shutdown();
            }
        ((com.tangosol.coherence.component.net.Cluster) CacheFactory.getCluster()).shutdown();
        }

    /**
     * Return the scheme a cache name is mapped to.
     *
     * @param sCacheName  the cache name
     *
     * @return the scheme
     *
     * @throws IllegalArgumentException if no mapping matches the name
     */
    public DistributedScheme findScheme(String sCacheName)
        {
        for (Map.Entry<String, String> entry : f_mapPattern.entrySet())
            {
            String sPattern = entry.getKey();
            if (sPattern.endsWith("*") ? sCacheName.startsWith(sPattern.substring(0, sPattern.length() - 1))
                                       : sCacheName.equals(sPattern))
                {
                DistributedScheme scheme = f_mapScheme.get(entry.getValue());
                if (scheme != null)
                    {
                    return scheme;
                    }
                }
            }
        throw new IllegalArgumentException("No scheme is mapped to cache " + sCacheName);
        }

    /**
     * Return the started service of a scheme: on first use it is created with the scheme's
     * backing map manager and started.
     */
    protected PartitionedCache ensureService(DistributedScheme scheme)
        {
        PartitionedCache service;
        synchronized (this)
            {
            service = (PartitionedCache) scheme.realizeService(
                    new PropertiesParameterResolver(System.getProperties()), getContextClassLoader(), CacheFactory.getCluster());
            if (f_setService.add(service))
                {
                service.setBackingMapManager(scheme.realizeBackingMapManager(this));
                }
            }
        service.start();
        return service;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the services started so far.
     */
    public Set<PartitionedCache> getServices()
        {
        return f_setService;
        }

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
            return f_factory.findScheme(sCacheName);
            }

        /**
         * Return the parameter resolver for the named cache.
         */
        public ParameterResolver getResolver(String sCacheName)
            {
            return new PropertiesParameterResolver(System.getProperties());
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

    private final Map<String, String> f_mapPattern = new LinkedHashMap<>();

    private final Map<String, DistributedScheme> f_mapScheme = new LinkedHashMap<>();

    private final Set<PartitionedCache> f_setService = new LinkedHashSet<>();
    }
