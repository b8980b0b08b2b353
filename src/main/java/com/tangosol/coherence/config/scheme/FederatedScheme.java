package com.tangosol.coherence.config.scheme;

import com.oracle.common.base.Converter;
import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.federation.Conflict;
import com.tangosol.coherence.federation.ConflictFilter;
import com.tangosol.coherence.federation.ConflictResolver;
import com.tangosol.config.ConfigurationException;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.config.expression.Expression;
import com.tangosol.config.expression.LiteralExpression;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.config.expression.PropertiesParameterResolver;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.service.FederatedCacheMetadata;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.Service;
import com.tangosol.net.management.MBeanHelper;
import com.tangosol.net.partition.ObservableSplittingBackingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FederatedScheme
        extends DistributedScheme
    {

    @Override
    public String getServiceType()
        {
        return "FederatedCache";
        }

    @Override
    public Service realizeService(ParameterResolver resolver, ClassLoader loader, Cluster cluster)
        {
        return super.realizeService(resolver, loader, cluster);
        }

    // ----- BackingMapScheme methods ---------------------------------------

    @Override
    public BackingMapManager realizeBackingMapManager(ConfigurableCacheFactory factory)
        {
        if (factory instanceof ExtensibleConfigurableCacheFactory)
            {
            ExtensibleConfigurableCacheFactory eccf = (ExtensibleConfigurableCacheFactory) factory;

            ParameterizedBuilder<ConflictResolver> bldrConflictResolver = getConflictResolverBuilder();
            ConflictResolver                       conflictResolver = bldrConflictResolver == null
                               ? null : bldrConflictResolver.realize(
                                     new PropertiesParameterResolver(System.getProperties()),
                                     ExtensibleConfigurableCacheFactory.getContextClassLoader(), null);

            return new Manager(eccf).setConflictResolver(conflictResolver).setJCacheHighUnits(m_nHighUnits);
            }
        else
            {
            throw new IllegalArgumentException("FederatedScheme requires the use of ExtensibleConfigurableCacheFactory");
            }
        }

    // ----- federation configuration accessors -----------------------------

    /**
     * Obtain the ParameterizedBuilder used to realize ConflictResolver instances used
     * for resolving conflicts.
     *
     * @return the builder used for ConflictResolver instances
     */
    public ParameterizedBuilder<ConflictResolver> getConflictResolverBuilder()
        {
        return m_bldrConflictResolver;
        }

    /**
     * Inject the conflict resolver builder.
     *
     * @param bldrRemoteConflictResolver the ParameterizedBuilder to use realize resolver instances
     */
    @Injectable("conflict-resolver")
    public void setConflictResolverBuilder(ParameterizedBuilder<ConflictResolver> bldrRemoteConflictResolver)
        {
        m_bldrConflictResolver = bldrRemoteConflictResolver;
        }

    /**
     * Adds the given topology references to the list of topology references.
     *
     * @param listRefs  the list of {@link FederatedScheme.TopologyReference} objects.
     */
    @Injectable
    public void setTopologies(List<TopologyReference> listRefs)
        {
        m_listTopologies.addAll(listRefs);
        }

    /**
     * Sets the max number of units that the JCache journal may consume.
     *
     * @param nHighUnits max number of units that the JCache IN_EVENT and OUT_EVENT journal may consume.
     */
    @Injectable
    public void setJournalcacheHighunits(int nHighUnits)
        {
        m_nHighUnits = nHighUnits;
        }

    /**
     * Returns the list of topology references.
     *
     * @return the list of topologies
     */
    public List<TopologyReference> getTopologies()
        {
        return m_listTopologies;
        }

    // ----- internal members -----------------------------------------------

    /**
     * Obtains the set of names of internal caches used by federation.
     *
     * @return  set of cache names, prefixed by the name of the service that uses it
     */
    public Set<String> getInternalCacheNames()
        {
        Set<String> setCaches = m_setInternalCacheNames;

        if (setCaches == null)
            {
            synchronized (this)
                {
                setCaches = m_setInternalCacheNames;

                if (setCaches == null)
                    {
                    setCaches = new HashSet<>();
                    setCaches.add(getNameConverter().convert("JournalRecord"));
                    setCaches.add(getNameConverter().convert("Ack"));
                    setCaches.add(getNameConverter().convert("Envelope"));

                    m_setInternalCacheNames = Collections.unmodifiableSet(setCaches);

                    setCaches = m_setInternalCacheNames;
                    }
                }
            }

        return setCaches;
        }

    // ----- converter ------------------------------------------------------

    /**
     * Obtains a {@link NameConverter} capable of converting internal cache names
     * to be used by this federated service.
     *
     * @return  a {@code NameConverter} to convert internal cache names
     */
    public synchronized Converter<String, String> getNameConverter()
        {
        NameConverter converter = m_converter;

        if (converter == null)
            {
            m_converter = converter = new NameConverter(getServiceName());
            }

        return converter;
        }


    // ----- inner class: Manager -------------------------------------------

    /**
     * Backing map manager that keeps federation metadata for its caches.
     */
    public static class Manager
            extends ExtensibleConfigurableCacheFactory.Manager
        {
        // ----- constructor ------------------------------------------------

        /**
         * Constructor.
         *
         * @param factory cache factory that owns this manager
         */
        public Manager(ExtensibleConfigurableCacheFactory factory)
            {
            super(factory);
            }

        // ----- BackingManager methods -------------------------------------

        @Override
        public void init(BackingMapManagerContext context)
            {
            super.init(context);
            }

        @Override
        public Map instantiateBackingMap(String sName)
            {
            if (findFederatedScheme(sName).getInternalCacheNames().contains(sName))
                {
                BackingMapManagerContext            context     = getContext();
                ClassLoader                         loader      = context.getClassLoader();
                ExtensibleConfigurableCacheFactory factory     = getCacheFactory();
                MapBuilder.Dependencies             dependencies = new MapBuilder.Dependencies(factory, context, loader, sName,
                        context.getCacheService().getInfo().getServiceType());

                // each internal journal cache gets its own inner backing map manager
                dependencies.setBlind(true);
                ExtensibleConfigurableCacheFactory.PartitionedBackingMapManager mgrInner =
                        new ExtensibleConfigurableCacheFactory.PartitionedBackingMapManager(
                        getCacheFactory(), dependencies, getResolver(sName), new RamJournalScheme())
                        {
                        };

                mgrInner.init(context);

                // wrap the inner manager in a splitting backing cache and register its MBean
                ObservableSplittingBackingCache cache = new ObservableSplittingBackingCache(mgrInner, sName);
                setBackingMap(sName, cache);
                MBeanHelper.registerCacheMBean(context.getCacheService(), sName, "tier=back", cache);

                return cache;
                }
            else
                {
                ConcurrentMap<String, FederatedCacheMetadata> mapCacheMetadata = m_mapCacheMetadata;

                if (!mapCacheMetadata.containsKey(sName))
                    {
                    mapCacheMetadata.putIfAbsent(sName, instantiateMetadata(sName));
                    }

                CacheFactory.log(String.format("Metadata for cache %s: %s", sName, mapCacheMetadata.get(sName)), 7);

                return super.instantiateBackingMap(sName);
                }
            }


        @Override
        public Map instantiateBackupMap(String sName)
            {
            if (findFederatedScheme(sName).getInternalCacheNames().contains(sName))
                {
                ParameterResolver         resolver     = getResolver(sName);
                BackingMapManagerContext  context      = getContext();
                ClassLoader               loader       = context.getClassLoader();
                MapBuilder.Dependencies   dependencies = new MapBuilder.Dependencies(getCacheFactory(), context,
                        loader, sName, context.getCacheService().getInfo().getServiceType());

                dependencies.setBackup(true);
                dependencies.setBlind(true);

                return new FlashJournalScheme().realizeMap(resolver, dependencies);
                }
            else
                {
                return super.instantiateBackupMap(sName);
                }
            }

        @Override
        public void releaseBackingMap(String sName, Map map)
            {
            if (CacheFactory.getCluster().isRunning())
                {
                Federation                 federation  = Federation.getInstance();
                ParameterResolver          resolver    = getResolver(sName);
                FederatedScheme            scheme      = findFederatedScheme(sName);
                List<TopologyReference>    refs        = ensureTopologyRefs(sName, scheme, federation);

                for (TopologyReference refTopology : refs)
                    {
                    String sTopology = refTopology.getName(resolver);
                    Topology topology = federation.findTopology(sTopology);

                    topology.getCacheNames().remove(sName);
                    }
                }

            m_mapCacheMetadata.remove(sName);

            super.releaseBackingMap(sName, map);
            }

        // ----- helper methods ---------------------------------------------

        /**
         * Obtains the {@link FederatedScheme} associated with the specified cache name.
         *
         * @param sCacheName  the name of cache
         *
         * @return  the {@code FederatedScheme} associated with the cache
         */
        protected FederatedScheme findFederatedScheme(String sCacheName)
            {
            return (FederatedScheme) findCachingScheme(sCacheName);
            }

        /**
         * Creates the federation metdata for a given cache.
         *
         * @param sCacheName the identity of interest
         *
         * @return  the {@code FederatedCacheMetadata} for the specified cache
         */
        protected FederatedCacheMetadata instantiateMetadata(String sCacheName)
            {
            Federation                 federation  = Federation.getInstance();
            FederatedCacheMetadata     metadata    = new FederatedCacheMetadata(sCacheName);
            ParameterResolver          resolver    = getResolver(sCacheName);
            FederatedScheme            scheme      = findFederatedScheme(sCacheName);
            List<TopologyReference>    listTopologyRefs = ensureTopologyRefs(sCacheName, scheme, federation);

            // For each topology on which the cache is federated, add its
            // cache and roles participants to the metadata
            for (TopologyReference topologyRef : listTopologyRefs)
                {
                String sDestCache = topologyRef.resolveDestinationCacheName(resolver, sCacheName);
                String sTopology  = topologyRef.getName(resolver);
                Topology topology = federation.findTopology(sTopology);

                if (topology == null)
                    {
                    throw new ConfigurationException(
                            String.format("Federation configuration not found for topology '%s'",
                                    sTopology),
                            String.format("Ensure that a topology named '%s' exists "
                                    + "in the <federation-config> element of the operational configuration file", sTopology));
                    }
                topology.getCacheNames().add(sCacheName);

                List<Topology.Group> listGroups = topology.getGroups();
                if (listGroups.size() == 0)
                    {
                    throw new ConfigurationException(
                            String.format("The Federation topology %s is missing a group'", sTopology),
                            String.format("Ensure that a topology named '%s' contains a <groups> element "
                                    + "in the operational configuration file", sTopology));
                    }

                // add metadata for every participant of each group
                for (Topology.Group group : listGroups)
                    {
                    for (String sParticipant : group.getParticipants())
                        {
                        metadata.addParticipantMetadata(
                                sParticipant,
                                new FederatedCacheMetadata.ParticipantMetadata(sDestCache,
                                            group.getRoleParticipants().get(Topology.Role.SENDER),
                                            group.getRoleParticipants().get(Topology.Role.REPEATER)));
                        }
                    }
                }

            return metadata;
            }


        /**
         * Obtains a list of {@link TopologyReference}s associated with a specified cache
         * and {@link FederatedScheme}. If the scheme has no references, the single
         * configured topology is used; otherwise a {@link ConfigurationException} is thrown.
         *
         * @param  sCacheName  the name of the cache to obtain the topologies for
         * @param  scheme      the {@link FederatedScheme} that configures the cache
         * @param  federation  the {@link Federation} that is configured
         *
         * @return  a list of {@link TopologyReference}s
         */
        protected List<TopologyReference> ensureTopologyRefs(String sCacheName, FederatedScheme scheme, Federation federation)
            {
            List<TopologyReference> listTopologyReferences = scheme.getTopologies();
            if (listTopologyReferences == null || listTopologyReferences.isEmpty())
                {
                Collection<Topology> listTopologies = federation.getTopologyDefinitions();
                if (listTopologies.size() == 0)
                    {
                    throw new ConfigurationException(
                            String.format("Federation configuration for scheme %s used by cache %s not found",
                                    scheme.getSchemeName(), sCacheName),
                            "Ensure that the operational configuration file contains federation configuration");
                    }
                if (listTopologies.size() > 1)
                    {
                    throw new ConfigurationException(
                            String.format("Topology configuration for federated scheme %s used by cache %s not found",
                                    scheme.getSchemeName(), sCacheName),
                            String.format("Specify a topology for federated scheme %s from the operational configuration file",
                                    scheme.getSchemeName()));
                    }
                Topology                  topology     = listTopologies.iterator().next();
                TopologyReference         refTopology  = new TopologyReference();
                refTopology.setName(new LiteralExpression<>(String.valueOf(topology.getName())));
                refTopology.setCacheName(new LiteralExpression<>(String.valueOf(sCacheName)));
                listTopologyReferences = Collections.singletonList(refTopology);
                }
            return listTopologyReferences;
            }

        /**
         * Obtains the current service name.
         *
         * @return  the service name
         */
        protected String getServiceName()
            {
            return getContext().getCacheService().getInfo().getServiceName();
            }

        // ----- accessors and mutators ---------------------------------


        /**
         * Obtain the federation metadata for a given cache name.
         *
         * @param sCacheName cache name of interest
         *
         * @return the cache name's metadata
         */
        public FederatedCacheMetadata getMetaData(String sCacheName)
            {
            return m_mapCacheMetadata.get(sCacheName);
            }


        /**
         * Obtain the appropriate ConflictResolver for the provided Conflict type.
         *
         * @param type  the conflict type
         *
         * @return the appropriate ConflictResolver for the provided type, null if no conflict resolution should be applied
         */
        public ConflictResolver getConflictResolver(Conflict.Type type)
            {
            return m_listConflictType == null || !m_listConflictType.contains(type) ? null : m_conflictResolver;
            }


       /**
         * Set the ConflictResolver for this manager.
         *
         * @param conflictResolver resolver
         *
         * @return this
         */
        public Manager setConflictResolver(ConflictResolver conflictResolver)
            {
            if (conflictResolver != null)
                {
                m_conflictResolver = conflictResolver;
                    Class<?>           clzResolver = conflictResolver.getClass();
                ConflictFilter     filter      = clzResolver.getAnnotation(ConflictFilter.class);

                m_listConflictType = filter == null ? Arrays.asList(Conflict.Type.REMOTE) // default
                        : Arrays.asList(filter.types());
                }

            return this;
            }


        /**
         * Get the max number of units that the JCache journal may consume.
         *
         * @return  max number of units that the JCache IN_EVENT and OUT_EVENT journal may consume.
         */
        public int getJCacheHighUnits()
            {
            return m_nJCacheHighUnits;
            }

        /**
         * Sets the max number of units that the JCache journal may consume.
         *
         * @param nHighUnits max number of units that the JCache IN_EVENT and OUT_EVENT journal may consume.
         *
         * @return this
         */
        public Manager setJCacheHighUnits(int nHighUnits)
            {
            m_nJCacheHighUnits = nHighUnits;
            return this;
            }

        // ----- data members -------------------------------------------------

        private int m_nJCacheHighUnits = 0;

        /**
         * Metadata about caches and their topologies to which they are federated.
         */
        private ConcurrentMap<String, FederatedCacheMetadata> m_mapCacheMetadata = new ConcurrentHashMap<String, FederatedCacheMetadata>();

        /**
         * Conflict resolver to use for this manager.
         */
        private ConflictResolver m_conflictResolver;

        /**
         * List of conflict type supported by the resolver.
         */
        private List<Conflict.Type> m_listConflictType;
        }

    // ----- inner class: NameConverter -------------------------------------

    /**
     * A {@link Converter} used for converting internal cache names
     * used by federation to include the service name as part of the name.
     */
    public static class NameConverter
            implements Converter<String, String>
        {
        // ----- constructors -----------------------------------------------

        /**
         * Create a {@code NameConverter} instance to prepend the service name on the
         * front of a cache name.
         *
         * @param sServiceName  the name of the service to prepend
         */
        public NameConverter(String sServiceName)
            {
            m_sServiceName = sServiceName;
            }

        // ----- converter implementation -----------------------------------

        @Override
        public String convert(String value)
            {
            return m_sServiceName + '$' + value;
            }

        // ----- data members ----------------------------------------------

        /**
         * The prefix to prepend to a name {@code NameConverter} converts
         */
        private String m_sServiceName;
        }

    // ----- inner class: TopologyReference ---------------------------------

    /**
     * Reference wrapping the topology and destination cache name used by a cache.
     */
    public static class TopologyReference
        {
        // ----- constructors ---------------------------------------------

        /**
         * Default constructor.
         */
        public TopologyReference()
            {
            }

        // ----- TopologyReference methods --------------------------------

        /**
         * Obtain the cache name on the remote topology.
         *
         * @param resolver    the {@link ParameterResolver}
         * @param sCacheName  the name of the cache
         *
         * @return the cache name on the remote topology
         */
        public String resolveDestinationCacheName(ParameterResolver resolver, String sCacheName)
            {
            String sName = getCacheName(resolver);

            if (sName == null || sName.length() == 0)
                {
                sName = sCacheName;
                }

            return sName;
            }

        /**
         * Obtain the cache name by evaluating its expression.
         *
         * @param resolver the {@link ParameterResolver}
         *
         * @return the cache name
         */
        public String getCacheName(ParameterResolver resolver)
            {
            return m_exprCacheName.evaluate(resolver);
            }

        /**
         * Set the cache name.
         *
         * @param expr  the cache name expression
         */
        @Injectable
        public void setCacheName(Expression<String> expr)
            {
            m_exprCacheName = expr;
            }

        /**
         * Get the topology name.
         *
         * @param resolver the {@link ParameterResolver}
         *
         * @return the topology name else "Default-Topology" if no topology is defined
         */
        public String getName(ParameterResolver resolver)
            {
            String sName = m_exprTopologyName.evaluate(resolver);
            return sName == null || sName.isEmpty() ? "Default-Topology" : sName;
            }

        /**
         * Set the topology name.
         *
         * @param expr  the topology name expression
         */
        @Injectable
        public void setName(Expression<String> expr)
            {
            m_exprTopologyName = expr;
            }

        // ----- data members ---------------------------------------------

        /**
         * The name of the topology.
         */
        private Expression<String> m_exprTopologyName = new LiteralExpression<>("");

        /**
         * The name of the destination cache.
         */
        private Expression<String> m_exprCacheName    = new LiteralExpression<>("");
        }

    // ----- data members ---------------------------------------------------

    /**
     * The max number of units that the JCache journal may consume.
     */
    private int m_nHighUnits = 0;

    /**
     * The list of {@link TopologyReference}s.
     */
    private List<TopologyReference> m_listTopologies = new ArrayList<>();

    /**
     * The cached set of internal cache names.
     */
    private Set<String> m_setInternalCacheNames;

    /**
     * The {@link ParameterizedBuilder} used to construct a ConflictResolver
     */
    private ParameterizedBuilder<ConflictResolver> m_bldrConflictResolver;

    /**
     * A {@link Converter} used to prefix internal cache names with the service name.
     */
    private NameConverter m_converter;
    }
