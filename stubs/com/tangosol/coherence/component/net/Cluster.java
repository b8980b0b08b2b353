// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.oracle.common.net.exabus.MessageBus;
import com.oracle.common.net.exabus.TcpMessageBus;
import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.SocketManager;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.net.Service;
import com.tangosol.net.management.Registry;
import com.tangosol.util.ResourceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cluster of this process: one member, named by the system property "grid.cluster" (the
 * start sets it to the local participant's name).
 */
public class Cluster
        implements com.tangosol.net.Cluster
    {
    @Override
    public String getClusterName()
        {
        return System.getProperty("grid.cluster");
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

    @Override
    public Service ensureService(String sName, String sType)
        {
        return f_mapService.computeIfAbsent(sName, s ->
            {
            String sClass = SERVICE_TYPES.get(sType);
            if (sClass == null)
                {
                throw new IllegalArgumentException("Unknown service type " + sType);
                }
            try
                {
                PartitionedCache service = (PartitionedCache) Class.forName(sClass)
                        .getConstructor(String.class, Component.class, boolean.class).newInstance(sName, null, true);
                service.setServiceName(sName);
                return service;
                }
            catch (ReflectiveOperationException e)
                {
                throw new IllegalStateException("Cannot create service " + sName + ": " + e, e);
                }
            });
        }

    /**
     * Stop every service and the cluster.
     */
    public void shutdown()
        {
        for (Service service : f_mapService.values())
            {
            ((PartitionedCache) service).shutdown();
            }
        f_mapService.clear();
        m_fRunning = false;
        }

    /**
     * Create a message bus for a service; it is not open.
     *
     * @param sServiceType  the service's type
     * @param sTransport    the transport; the stand-in has TCP only
     *
     * @return the bus
     */
    public MessageBus createMessageBus(String sServiceType, String sTransport)
        {
        return new TcpMessageBus();
        }

    public SocketManager getSocketManager()
        {
        return f_socketManager;
        }

    // ----- constants and data members -------------------------------------

    /**
     * The service classes by service type.
     */
    private static final Map<String, String> SERVICE_TYPES = Map.of("FederatedCache",
            "com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache");

    private final Member f_member = new Member();

    private final Registry f_registry = new Registry();

    private final SocketManager f_socketManager = new SocketManager();

    private final Map<String, Service> f_mapService = new ConcurrentHashMap<>();

    private final ResourceRegistry f_resources = new ResourceRegistry()
        {
        @Override
        public <R> R getResource(Class<R> clz)
            {
            return clz.cast(f_mapResource.get(clz));
            }

        @Override
        public <R> String registerResource(Class<R> clz, R resource)
            {
            f_mapResource.put(clz, resource);
            return clz.getName();
            }

        private final Map<Class, Object> f_mapResource = new ConcurrentHashMap<>();
        };

    private volatile boolean m_fRunning = true;
    }
