/*
 * Gives federation access to name services. It can build a remote name service that reaches a
 * participant's NameServiceProxy over TCP, which EndPointManager uses to look up a participant's
 * bus address. It can also fetch or create the one local name service per cluster, in which
 * MessageHandler publishes this node's address. Both implementations are loaded by class name and
 * set up through reflective calls before start.
 */
package com.tangosol.internal.federation.service.bus;

import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.internal.net.service.extend.remote.DefaultRemoteServiceDependencies;
import com.tangosol.internal.net.service.peer.initiator.DefaultTcpInitiatorDependencies;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.NameService;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.net.SocketProviderFactory;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;
import com.tangosol.util.ResourceRegistry;

public class NameServiceHelper
    {
    /**
     * Each call builds and starts a new instance. The caller owns it and must shut it down, as
     * EndPointManager does in a finally block. Addresses come from the given builder, connecting
     * through the default socket provider.
     */
    public static NameService getRemoteNameService(Cluster cluster, ParameterizedBuilder<SocketAddressProvider> bldr)
        {
        DefaultTcpInitiatorDependencies depsInitiator = new DefaultTcpInitiatorDependencies();

        depsInitiator.setRemoteSocketAddressProviderBuilder(bldr);
        depsInitiator.setSocketProvider(SocketProviderFactory.DEFAULT_SOCKET_PROVIDER);
        DefaultRemoteServiceDependencies depsRemote = new DefaultRemoteServiceDependencies();
        depsRemote.setProxyServiceName("NameServiceProxy");
        depsRemote.setInitiatorDependencies(depsInitiator);

        try
            {
            NameService ns = (NameService) ClassHelper.newInstance(
                                                   Class.forName("com.tangosol.coherence.component.net.extend.remoteService.RemoteNameService"),
                                                   null);
            ClassHelper.invoke(ns, "setOperationalContext", new Object[] {cluster});
            ClassHelper.invoke(ns, "setDependencies", new Object[] {depsRemote});
            ns.start();
            return ns;
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Checks the cluster resource registry, then checks again under a lock on NameService.class.
     * This way only one instance is created, configured from the "NameService" service config,
     * started and registered, and later calls return that same instance.
     */
    public static NameService getLocalNameService(Cluster cluster)
        {
        ResourceRegistry registry = cluster.getResourceRegistry();

        NameService  ns          = registry.getResource(NameService.class);
        if (ns == null)
            {
            synchronized (NameService.class)
                {
                ns = registry.getResource(NameService.class);
                if (ns == null)
                    {

                    try
                        {
                        ns = (NameService) ClassHelper.newInstance(
                                Class.forName("com.tangosol.coherence.component.util.NameService"),
                                null);
                        ClassHelper.invoke(ns, "setOperationalContext", new Object[] {cluster});
                        ClassHelper.invoke(ns, "configure", new Object[] {CacheFactory.getServiceConfig("NameService")});
                        ns.start();
                        // Registered only after a successful start, so a failed start leaves the
                        // registry empty and the next call tries again.
                        registry.registerResource(NameService.class, ns);
                        }
                    catch (Exception e)
                        {
                        throw Base.ensureRuntimeException(e);
                        }
                    }
                }
            }

        return ns;
        }
    }
