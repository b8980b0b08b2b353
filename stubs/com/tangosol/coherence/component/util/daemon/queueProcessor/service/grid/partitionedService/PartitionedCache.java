// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.ServiceInfo;
import com.tangosol.net.events.internal.AbstractEventDispatcher;
import com.tangosol.net.internal.ScopedReferenceStore;
import com.tangosol.net.partition.PartitionEvent;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.CopyOnWriteLongArray;
import com.tangosol.util.Listeners;
import com.tangosol.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The partitioned cache service. The stand-in's cluster has one member, which owns every
 * partition and keeps no backups.
 */
public class PartitionedCache
        extends Grid
        implements DistributedCacheService
    {
    public PartitionedCache(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    // ----- service methods ------------------------------------------------

    public String getServiceName()
        {
        return m_sServiceName;
        }

    public void setServiceName(String sName)
        {
        m_sServiceName = sName;
        }

    public String getServiceType()
        {
        return "DistributedCache";
        }

    public ServiceInfo getInfo()
        {
        return new ServiceInfo()
            {
            @Override
            public String getServiceName()
                {
                return PartitionedCache.this.getServiceName();
                }

            @Override
            public String getServiceType()
                {
                return PartitionedCache.this.getServiceType();
                }
            };
        }

    public Cluster getCluster()
        {
        return (Cluster) CacheFactory.getCluster();
        }

    public ClassLoader getContextClassLoader()
        {
        return PartitionedCache.class.getClassLoader();
        }

    public Serializer getSerializer()
        {
        throw new UnsupportedOperationException();
        }

    public BackingMapManager getBackingMapManager()
        {
        return m_manager;
        }

    public void setBackingMapManager(BackingMapManager manager)
        {
        m_manager = manager;
        }

    public boolean isLocalStorageEnabled()
        {
        return true;
        }

    // ----- partition methods ----------------------------------------------

    public int getPartitionCount()
        {
        return PARTITION_COUNT;
        }

    public boolean isPrimaryOwner(int nPid)
        {
        return m_fAcceptingClients;
        }

    public Set getOwnershipEnabledMembers()
        {
        return getServiceMemberSet();
        }

    public void addPartitionListener(PartitionListener listener)
        {
        f_listPartitionListener.add(listener);
        }

    public void removePartitionListener(PartitionListener listener)
        {
        f_listPartitionListener.remove(listener);
        }

    public PartitionedCache$PartitionControl getPartitionControl(int nPid)
        {
        return f_mapPartitionControl.computeIfAbsent(nPid,
                n -> new PartitionedCache$PartitionControl("PartitionControl", this, true));
        }

    // ----- life cycle -----------------------------------------------------

    /**
     * @return the requests a joining member is welcomed with
     */
    public List createWelcomeRequests(Member memberTo)
        {
        return new ArrayList();
        }

    /**
     * Called when the service has started, before it accepts clients.
     */
    public void onServiceStarted()
        {
        throw new UnsupportedOperationException();
        }

    /**
     * Let clients in: every partition is assigned to this member.
     */
    protected void finalizeAcceptingClients()
        {
        throw new UnsupportedOperationException();
        }

    /**
     * Called when the service has stopped.
     */
    protected void onServiceStopped()
        {
        }

    /**
     * Stop the service.
     */
    public void shutdown()
        {
        onServiceStopped();
        }

    // ----- storage --------------------------------------------------------

    /**
     * @param sCacheName  a cache name
     *
     * @return the cache's storage, or null if there is none
     */
    public PartitionedCache$Storage getStorage(String sCacheName)
        {
        return f_mapStorage.get(sCacheName);
        }

    // ----- properties the stand-in does not model -------------------------

    public void setAcceptingClients(boolean fAccepting)
        {
        m_fAcceptingClients = fAccepting;
        }

    public void setAcceptingOthers(boolean f)                       { }
    public void setBackupCount(int c)                               { }
    public void setBackupCountOpt(int c)                            { }
    public void setBinaryMapArray(CopyOnWriteLongArray la)          { }
    public void setDaemonState(int n)                               { }
    public void setDefaultGuardRecovery(float fl)                   { }
    public void setDefaultGuardTimeout(long c)                      { }
    public void setDistributionNextMillis(long l)                   { }
    public void setDistributionRepeatMillis(int c)                  { }
    public void setDistributionSynchronized(boolean f)              { }
    public void setLeaseGranularity(int n)                          { }
    public void setLockingNextMillis(long l)                        { }
    public void setMessageClassMap(Map map)                         { }
    public void setNotifier(Object o)                               { }
    public void setOldestPendingRequestSUIDCounter(AtomicLong atomic) { }
    public void setOwnershipEnabled(boolean f)                      { }
    public void setPartitionListeners(Listeners listeners)          { }
    public void setProcessedEvents(SparseArray la)                  { }
    public void setReferencesBinaryMap(Map map)                     { }
    public void setScopedStore(ScopedReferenceStore store)          { }
    public void setSerializerMap(Map map)                           { }
    public void setStandardLeaseMillis(long c)                      { }
    public void setStorageArray(CopyOnWriteLongArray la)            { }
    public void setStrictPartitioning(boolean f)                    { }
    public void setTLOContext(ThreadLocal tlo)                      { }

    // ----- inner class: Dispatcher ----------------------------------------

    /**
     * An event dispatcher of the service or of a storage.
     */
    public static class Dispatcher
            extends AbstractEventDispatcher
        {
        public Dispatcher(Set<Enum> setTypes)
            {
            super(setTypes);
            }
        }

    // ----- constants and data members -------------------------------------

    /**
     * The number of partitions, the same in every process.
     */
    public static final int PARTITION_COUNT = 31;

    private String m_sServiceName;

    private BackingMapManager m_manager;

    private volatile boolean m_fAcceptingClients;

    private final List<PartitionListener> f_listPartitionListener = new CopyOnWriteArrayList<>();

    private final Map<Integer, PartitionedCache$PartitionControl> f_mapPartitionControl = new ConcurrentHashMap<>();

    private final Map<String, PartitionedCache$Storage> f_mapStorage = new ConcurrentHashMap<>();
    }
