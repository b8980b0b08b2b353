// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.oracle.common.net.exabus.MessageBus;
import com.oracle.common.net.exabus.TcpMessageBus;
import com.tangosol.coherence.component.util.SocketManager;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache;
import com.tangosol.net.Service;
import com.tangosol.net.management.Registry;
import com.tangosol.util.ResourceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cluster of this process: one member per JVM, named after the local participant.
 */
public class Cluster
        implements com.tangosol.net.Cluster
    {
    /**
     * Construct a running cluster with its one local member; the name and the
     * management registry are set afterwards.
     */
    public Cluster()
        {
        }

    // ----- Cluster methods ------------------------------------------------

    @Override
    public String getClusterName()
        {
        return m_sClusterName;
        }

    /**
     * Set the cluster name (the local participant's name).
     */
    public void setClusterName(String sClusterName)
        {
        m_sClusterName = sClusterName;
        }

    @Override
    public Member getLocalMember()
        {
        return f_member;
        }

    @Override
    public Registry getManagement()
        {
        return f_registry;
        }

    @Override
    public ResourceRegistry getResourceRegistry()
        {
        return f_resources;
        }

    @Override
    public boolean isRunning()
        {
        return m_fRunning;
        }

    /**
     * Return the service of the name, creating it (not started) if there is none;
     * only the type "FederatedCache" can be created.
     *
     * @throws IllegalArgumentException for another type
     */
    @Override
    public synchronized Service ensureService(String sName, String sType)
        {
        PartitionedCache service = f_mapService.get(sName);
        if (service == null)
            {
            if (!"FederatedCache".equals(sType))
                {
                throw new IllegalArgumentException("Unsupported service type " + sType);
                }
            service = new FederatedCache();
            service.setServiceName(sName);
            f_mapService.put(sName, service);
            }
        else if (!service.getServiceType().equals(sType))
            {
            throw new IllegalArgumentException("Service " + sName + " is of type " + service.getServiceType());
            }
        return service;
        }

    // ----- component Cluster methods --------------------------------------

    /**
     * Stop the cluster; {@link #isRunning()} then returns false.
     */
    public void shutdown()
        {
        m_fRunning = false;
        }

    /**
     * Create a new, unopened message bus for a service.
     *
     * @param sServiceType  the type of the service that uses the bus
     * @param sTransport    the transport; only "tmb" (TCP) exists
     *
     * @throws IllegalArgumentException for another transport
     */
    public MessageBus createMessageBus(String sServiceType, String sTransport)
        {
        if (!"tmb".equals(sTransport))
            {
            throw new IllegalArgumentException("Unsupported transport \"" + sTransport
                    + "\" for service type " + sServiceType);
            }
        return new TcpMessageBus();
        }

    /**
     * Return the socket manager of this member.
     */
    public SocketManager getSocketManager()
        {
        return f_socketManager;
        }

    // ----- inner class: Resources -----------------------------------------

    /**
     * A registry holding one resource per class.
     */
    private static class Resources
            implements ResourceRegistry
        {
        @Override
        public <R> R getResource(Class<R> clzResource)
            {
            return clzResource.cast(f_mapResource.get(clzResource));
            }

        @Override
        public <R> String registerResource(Class<R> clzResource, R resource)
            {
            if (f_mapResource.putIfAbsent(clzResource, resource) != null)
                {
                throw new IllegalArgumentException("A resource is already registered for " + clzResource.getName());
                }
            return clzResource.getName();
            }

        /**
         * The resources by class.
         */
        private final Map<Class<?>, Object> f_mapResource = new ConcurrentHashMap<>();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cluster name.
     */
    private volatile String m_sClusterName;

    /**
     * The management registry, or null.
     */
    private final Registry f_registry = new Registry();

    /**
     * The services by name.
     */
    private final Map<String, PartitionedCache> f_mapService = new HashMap<>();

    /**
     * The one member of this process.
     */
    private final Member f_member = new Member(1);

    /**
     * The shared resources.
     */
    private final Resources f_resources = new Resources();

    /**
     * The socket manager.
     */
    private final SocketManager f_socketManager = new SocketManager();

    /**
     * False once the cluster has been shut down.
     */
    private volatile boolean m_fRunning = true;
    }
