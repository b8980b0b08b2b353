// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.oracle.common.base.Converter;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheService;
import com.tangosol.net.NamedCache;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.internal.AbstractEvent;
import com.tangosol.net.events.internal.AbstractEventDispatcher;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.net.partition.PartitionEvent;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;
import com.tangosol.util.processor.AsynchronousProcessor;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.DistributedCacheService;
import com.tangosol.net.ServiceInfo;
import com.tangosol.net.internal.ScopedReferenceStore;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.util.Base;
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
 * The partitioned cache service. This member owns every partition; the storage,
 * event and start-up engine comes in a later round.
 */
public class PartitionedCache
        extends Grid
        implements DistributedCacheService
    {
    /**
     * Construct the service.
     */
    public PartitionedCache(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // ----- Service methods ------------------------------------------------

    @Override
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

    @Override
    public ClassLoader getContextClassLoader()
        {
        return f_loader;
        }

    @Override
    public Serializer getSerializer()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public BackingMapManager getBackingMapManager()
        {
        return m_manager;
        }

    /**
     * Set the backing map manager.
     */
    public void setBackingMapManager(BackingMapManager manager)
        {
        m_manager = manager;
        }

    /**
     * Return the name of the service.
     */
    public String getServiceName()
        {
        return m_sServiceName;
        }

    /**
     * Set the name of the service.
     */
    public void setServiceName(String sName)
        {
        m_sServiceName = sName;
        }

    /**
     * Return the type of the service.
     */
    public String getServiceType()
        {
        return "DistributedCache";
        }

    // ----- PartitionedService methods -------------------------------------

    @Override
    public int getPartitionCount()
        {
        return m_cPartitions;
        }

    @Override
    public Set getOwnershipEnabledMembers()
        {
        return getOwnershipMemberSet(false);
        }

    @Override
    public void addPartitionListener(PartitionListener listener)
        {
        f_listPartitionListener.addIfAbsent(listener);
        }

    @Override
    public void removePartitionListener(PartitionListener listener)
        {
        f_listPartitionListener.remove(listener);
        }

    @Override
    public boolean isLocalStorageEnabled()
        {
        return m_fOwnershipEnabled;
        }

    // ----- PartitionedCache methods ---------------------------------------

    /**
     * Return a new set of the members that may own partitions: this member if its
     * ownership is enabled (the flag makes no difference with one member).
     */
    public MemberSet getOwnershipMemberSet(boolean fFlag)
        {
        MemberSet setMember = new MemberSet();
        if (m_fOwnershipEnabled)
            {
            setMember.add(getThisMember());
            }
        return setMember;
        }

    /**
     * Return true if this member owns the partition: every partition when its
     * ownership is enabled.
     */
    public boolean isPrimaryOwner(int nPid)
        {
        return m_fOwnershipEnabled && nPid >= 0 && nPid < m_cPartitions;
        }

    /**
     * Return the control of the partition.
     *
     * @throws IndexOutOfBoundsException if there is no such partition
     */
    public PartitionedCache$PartitionControl getPartitionControl(int nPid)
        {
        if (nPid < 0 || nPid >= m_cPartitions)
            {
            throw new IndexOutOfBoundsException("Partition " + nPid + " of " + m_cPartitions);
            }
        return f_mapControl.computeIfAbsent(nPid,
                n -> new PartitionedCache$PartitionControl("PartitionControl", this, true));
        }

    /**
     * Return the storage of the cache, or null.
     */
    public PartitionedCache$Storage getStorage(String sCacheName)
        {
        return f_mapStorage.get(sCacheName);
        }

    /**
     * Return the storage of a cache, creating it with its backing map on first use.
     *
     * @param sCacheName  the cache name
     *
     * @return the storage
     */
    public synchronized PartitionedCache$Storage ensureStorage(String sCacheName)
        {
        PartitionedCache$Storage storage = f_mapStorage.get(sCacheName);
        if (storage == null)
            {
            storage = new PartitionedCache$Storage(sCacheName, this, true);
            storage.setBackingMap(getBackingMapManager().instantiateBackingMap(sCacheName));
            f_mapStorage.put(sCacheName, storage);
            getEventsHelper().registerStorageDispatcher(storage);
            }
        return storage;
        }

    /**
     * @param sCacheName  the cache name
     *
     * @return a client view of the cache
     */
    public NamedCache ensureCache(String sCacheName)
        {
        return new CacheView(ensureStorage(sCacheName));
        }

    /**
     * Run one unit of work under the service's lock: the entries it touches are committed
     * together after a COMMITTING transaction event, which may touch more of them; then the
     * INSERTED events of the new entries are raised. A unit started within a unit joins it.
     *
     * @param function  the work, given the transaction
     * @param <T>       the type of the result
     *
     * @return the work's result
     */
    public <T> T runUnit(Function<Transaction, T> function)
        {
        Transaction tx = f_tloTx.get();
        if (tx != null)
            {
            return function.apply(tx);
            }

        List<StorageEntry> listInserted;
        T                  result;
        f_lockTx.lock();
        try
            {
            f_tloTx.set(tx = new Transaction());
            result = function.apply(tx);

            Set<BinaryEntry> setChanged = tx.getChangedEntries();
            if (!setChanged.isEmpty())
                {
                new CommittingEvent(getEventsHelper().getServiceDispatcher(), setChanged).raise();
                }
            listInserted = tx.commit();
            }
        finally
            {
            f_tloTx.remove();
            f_lockTx.unlock();
            }

        for (StorageEntry entry : listInserted)
            {
            new InsertedEvent(entry.f_storage.getEventDispatcher(), entry).raise();
            }
        return result;
        }

    /**
     * Return the partition of a key.
     *
     * @param oKey  the key, in object or binary form
     *
     * @return the partition
     */
    public int getKeyPartition(Object oKey)
        {
        Object o = oKey instanceof Binary ? ExternalizableHelper.fromBinary((Binary) oKey) : oKey;
        return o instanceof KeyPartitioningStrategy.PartitionAwareKey
                ? ((KeyPartitioningStrategy.PartitionAwareKey) o).getPartitionId()
                : Math.floorMod(ExternalizableHelper.toBinary(o).hashCode(), getPartitionCount());
        }

    /**
     * Return the messages that welcome a joining member; the list can be added to.
     * This stand-in's partitioned cache sends none of its own.
     */
    public List createWelcomeRequests(Member memberTo)
        {
        return new ArrayList();
        }

    // ----- life cycle -----------------------------------------------------

    /**
     * Called once the service has started.
     */
    public void onServiceStarted()
        {
        getBackingMapManager().init(f_ctx);
        getEventsHelper().registerServiceDispatcher();
        }

    /**
     * Start the service: it starts, registers its dispatchers, lets clients in, and every
     * partition is assigned to this member.
     */
    public void start()
        {
        synchronized (this)
            {
            if (m_fStarted)
                {
                return;
                }
            m_fStarted = true;
            }
        onServiceStarted();
        finalizeAcceptingClients();
        }

    /**
     * Stop the service.
     */
    public void shutdown()
        {
        if (m_fStarted)
            {
            setAcceptingClients(false);
            onServiceStopped();
            }
        }

    /**
     * @return the helper that registers the event dispatchers
     */
    protected PartitionedCache$EventsHelper getEventsHelper()
        {
        PartitionedCache$EventsHelper helper = (PartitionedCache$EventsHelper) _findChild("EventsHelper");
        if (helper == null)
            {
            _addChild(helper = new PartitionedCache$EventsHelper("EventsHelper", this, true), "EventsHelper");
            }
        return helper;
        }

    /**
     * Assign the partitions and let clients in.
     */
    protected void finalizeAcceptingClients()
        {
        PartitionSet parts = new PartitionSet(getPartitionCount());
        for (int nPid = 0; nPid < getPartitionCount(); nPid++)
            {
            parts.add(nPid);
            }
        setAcceptingClients(true);
        PartitionEvent evt = new PartitionEvent(PartitionEvent.PARTITION_ASSIGNED, parts);
        for (PartitionListener listener : f_listPartitionListener)
            {
            listener.onPartitionEvent(evt);
            }
        }

    /**
     * Called once the service has stopped.
     */
    protected void onServiceStopped()
        {
        }

    // ----- properties set by the initialiser ------------------------------

    /**
     * Set whether the service accepts client requests.
     */
    public void setAcceptingClients(boolean fAccepting)
        {
        m_fAcceptingClients = fAccepting;
        }

    /**
     * Set whether the service accepts other members.
     */
    public void setAcceptingOthers(boolean fAccepting)
        {
        m_fAcceptingOthers = fAccepting;
        }

    /**
     * Set the number of backups.
     */
    public void setBackupCount(int cBackups)
        {
        m_cBackups = cBackups;
        }

    /**
     * Set the optimal number of backups.
     */
    public void setBackupCountOpt(int cBackups)
        {
        m_cBackupsOpt = cBackups;
        }

    /**
     * Set the binary maps by id.
     */
    public void setBinaryMapArray(CopyOnWriteLongArray array)
        {
        m_arrayBinaryMap = array;
        }

    /**
     * Set the state of the service daemon.
     */
    public void setDaemonState(int nState)
        {
        m_nDaemonState = nState;
        }

    /**
     * Set the guard recovery, as a fraction of the guard timeout.
     */
    public void setDefaultGuardRecovery(float flRecovery)
        {
        m_flGuardRecovery = flRecovery;
        }

    /**
     * Set the guard timeout in milliseconds.
     */
    public void setDefaultGuardTimeout(long cMillis)
        {
        m_cGuardTimeoutMillis = cMillis;
        }

    /**
     * Set the time of the next distribution check.
     */
    public void setDistributionNextMillis(long lTime)
        {
        m_lDistributionNext = lTime;
        }

    /**
     * Set the interval between distribution checks in milliseconds.
     */
    public void setDistributionRepeatMillis(int cMillis)
        {
        m_cDistributionRepeatMillis = cMillis;
        }

    /**
     * Set whether the distribution is synchronized.
     */
    public void setDistributionSynchronized(boolean fSynchronized)
        {
        m_fDistributionSynchronized = fSynchronized;
        }

    /**
     * Set the lease granularity.
     */
    public void setLeaseGranularity(int nGranularity)
        {
        m_nLeaseGranularity = nGranularity;
        }

    /**
     * Set the time of the next lock check.
     */
    public void setLockingNextMillis(long lTime)
        {
        m_lLockingNext = lTime;
        }

    /**
     * Set the map of message classes.
     */
    public void setMessageClassMap(Map map)
        {
        m_mapMessageClass = map;
        }

    /**
     * Set the notifier of the service thread.
     */
    public void setNotifier(Object notifier)
        {
        m_oNotifier = notifier;
        }

    /**
     * Set the counter of the oldest pending request.
     */
    public void setOldestPendingRequestSUIDCounter(AtomicLong atomicCounter)
        {
        m_atomicOldestPending = atomicCounter;
        }

    /**
     * Set whether this member may own partitions (and so stores data).
     */
    public void setOwnershipEnabled(boolean fEnabled)
        {
        m_fOwnershipEnabled = fEnabled;
        }

    /**
     * Set the holder of the service's listeners.
     */
    public void setPartitionListeners(Listeners listeners)
        {
        m_listeners = listeners;
        }

    /**
     * Set the array of processed events.
     */
    public void setProcessedEvents(SparseArray array)
        {
        m_arrayProcessedEvents = array;
        }

    /**
     * Set the map of binary map references.
     */
    public void setReferencesBinaryMap(Map map)
        {
        m_mapReferencesBinary = map;
        }

    /**
     * Set the store of scoped references.
     */
    public void setScopedStore(ScopedReferenceStore store)
        {
        m_storeScoped = store;
        }

    /**
     * Set the map of serializers.
     */
    public void setSerializerMap(Map map)
        {
        m_mapSerializer = map;
        }

    /**
     * Set the standard lease time in milliseconds.
     */
    public void setStandardLeaseMillis(long cMillis)
        {
        m_cStandardLeaseMillis = cMillis;
        }

    /**
     * Set the storages by id.
     */
    public void setStorageArray(CopyOnWriteLongArray array)
        {
        m_arrayStorage = array;
        }

    /**
     * Set whether partitioning is strict.
     */
    public void setStrictPartitioning(boolean fStrict)
        {
        m_fStrictPartitioning = fStrict;
        }

    /**
     * Set the per-thread context.
     */
    public void setTLOContext(ThreadLocal tloContext)
        {
        m_tloContext = tloContext;
        }

    // ----- inner class: Transaction ---------------------------------------

    /**
     * The entries one unit of work touched, by cache and binary key.
     */
    public class Transaction
        {
        /**
         * Return the entry of a key in a storage, enlisting it in the unit.
         *
         * @param storage  the storage
         * @param binKey   the binary key
         *
         * @return the entry
         */
        public StorageEntry enlist(PartitionedCache$Storage storage, Binary binKey)
            {
            return f_mapEntries.computeIfAbsent(Arrays.asList(storage.getCacheName(), binKey),
                    o -> new StorageEntry(storage, binKey, (Binary) storage.getBackingMap().get(binKey)));
            }

        /**
         * @return the entries whose value the unit changed
         */
        public Set<BinaryEntry> getChangedEntries()
            {
            Set<BinaryEntry> set = new LinkedHashSet<>();
            for (StorageEntry entry : f_mapEntries.values())
                {
                if (entry.isValueChanged())
                    {
                    set.add(entry);
                    }
                }
            return set;
            }

        /**
         * Write the changed entries to their backing maps.
         *
         * @return the entries that were inserted
         */
        public List<StorageEntry> commit()
            {
            List<StorageEntry> listInserted = new ArrayList<>();
            for (StorageEntry entry : new ArrayList<>(f_mapEntries.values()))
                {
                if (entry.isValueChanged())
                    {
                    Map map = entry.f_storage.getBackingMap();
                    if (entry.m_binValue == null)
                        {
                        map.remove(entry.f_binKey);
                        }
                    else
                        {
                        map.put(entry.f_binKey, entry.m_binValue);
                        if (entry.f_binOriginal == null)
                            {
                            listInserted.add(entry);
                            }
                        }
                    }
                }
            return listInserted;
            }

        private final Map<List, StorageEntry> f_mapEntries = new LinkedHashMap<>();
        }

    // ----- inner class: StorageEntry --------------------------------------

    /**
     * An entry of a storage within a unit of work: its original value and the value the unit
     * gives it. Values are kept in binary form, decorations included.
     */
    public class StorageEntry
            implements BinaryEntry
        {
        public StorageEntry(PartitionedCache$Storage storage, Binary binKey, Binary binOriginal)
            {
            f_storage     = storage;
            f_binKey      = binKey;
            f_binOriginal = binOriginal;
            m_binValue    = binOriginal;
            }

        /**
         * @return true if the unit changed the entry's value
         */
        public boolean isValueChanged()
            {
            return !Objects.equals(f_binOriginal, m_binValue);
            }

        @Override
        public Binary getBinaryKey()
            {
            return f_binKey;
            }

        @Override
        public Binary getBinaryValue()
            {
            return m_binValue;
            }

        @Override
        public Serializer getSerializer()
            {
            return PartitionedCache.this.getSerializer();
            }

        @Override
        public BackingMapManagerContext getContext()
            {
            return f_ctx;
            }

        @Override
        public void updateBinaryValue(Binary binValue)
            {
            m_binValue = binValue;
            }

        @Override
        public void updateBinaryValue(Binary binValue, boolean fSynthetic)
            {
            m_binValue = binValue;
            }

        @Override
        public Object getOriginalValue()
            {
            return f_binOriginal == null ? null : ExternalizableHelper.fromBinary(f_binOriginal);
            }

        @Override
        public Binary getOriginalBinaryValue()
            {
            return f_binOriginal;
            }

        @Override
        public ObservableMap getBackingMap()
            {
            throw new UnsupportedOperationException();
            }

        @Override
        public BackingMapContext getBackingMapContext()
            {
            return f_storage.getBackingMapContext();
            }

        @Override
        public void expire(long cMillis)
            {
            m_cExpiry = cMillis;
            }

        @Override
        public long getExpiry()
            {
            return m_cExpiry;
            }

        @Override
        public boolean isReadOnly()
            {
            return false;
            }

        @Override
        public Object getKey()
            {
            return ExternalizableHelper.fromBinary(f_binKey);
            }

        @Override
        public Object getValue()
            {
            return m_binValue == null ? null : ExternalizableHelper.fromBinary(m_binValue);
            }

        @Override
        public Object setValue(Object oValue)
            {
            Object oOld = getValue();
            m_binValue = ExternalizableHelper.toBinary(oValue);
            return oOld;
            }

        @Override
        public void setValue(Object oValue, boolean fSynthetic)
            {
            m_binValue = ExternalizableHelper.toBinary(oValue);
            }

        @Override
        public void update(ValueUpdater updater, Object oValue)
            {
            Object oTarget = getValue();
            updater.update(oTarget, oValue);
            setValue(oTarget, false);
            }

        @Override
        public boolean isPresent()
            {
            return m_binValue != null;
            }

        @Override
        public void remove(boolean fSynthetic)
            {
            m_binValue = null;
            }

        @Override
        public Object extract(ValueExtractor extractor)
            {
            return extractor.extract(getValue());
            }

        @Override
        public String toString()
            {
            return "Entry{cache=" + f_storage.getCacheName() + ", key=" + getKey() + '}';
            }

        final PartitionedCache$Storage f_storage;

        final Binary f_binKey;

        final Binary f_binOriginal;

        Binary m_binValue;

        private long m_cExpiry;
        }

    // ----- inner class: StorageContext ------------------------------------

    /**
     * The context of one storage's backing map.
     */
    public class StorageContext
            implements BackingMapContext
        {
        public StorageContext(PartitionedCache$Storage storage)
            {
            f_storage = storage;
            }

        @Override
        public String getCacheName()
            {
            return f_storage.getCacheName();
            }

        @Override
        public BackingMapManagerContext getManagerContext()
            {
            return f_ctx;
            }

        @Override
        public InvocableMap.Entry getBackingMapEntry(Object oKey)
            {
            Transaction tx = f_tloTx.get();
            if (tx == null)
                {
                throw new IllegalStateException("No unit of work on this thread");
                }
            return tx.enlist(f_storage, (Binary) oKey);
            }

        @Override
        public InvocableMap.Entry getReadOnlyEntry(Object oKey)
            {
            Binary binValue = (Binary) f_storage.getBackingMap().get(oKey);
            return binValue == null ? null : new StorageEntry(f_storage, (Binary) oKey, binValue);
            }

        private final PartitionedCache$Storage f_storage;
        }

    // ----- inner class: ManagerContext ------------------------------------

    /**
     * The context of the service's backing maps: keys and values are converted with
     * ExternalizableHelper.
     */
    public class ManagerContext
            implements BackingMapManagerContext
        {
        @Override
        public CacheService getCacheService()
            {
            return PartitionedCache.this;
            }

        @Override
        public BackingMapManager getManager()
            {
            return getBackingMapManager();
            }

        @Override
        public ClassLoader getClassLoader()
            {
            return getContextClassLoader();
            }

        @Override
        public BackingMapContext getBackingMapContext(String sCacheName)
            {
            PartitionedCache$Storage storage = getStorage(sCacheName);
            return storage == null ? null : storage.getBackingMapContext();
            }

        @Override
        public int getKeyPartition(Object oKey)
            {
            return PartitionedCache.this.getKeyPartition(oKey);
            }

        @Override
        public Converter getKeyFromInternalConverter()
            {
            return FROM_BINARY;
            }

        @Override
        public Converter getKeyToInternalConverter()
            {
            return TO_BINARY;
            }

        @Override
        public Converter getValueFromInternalConverter()
            {
            return FROM_BINARY;
            }

        @Override
        public Converter getValueToInternalConverter()
            {
            return TO_BINARY;
            }
        }

    // ----- inner class: CacheView -----------------------------------------

    /**
     * A client's view of a cache: each change is a unit of work.
     */
    public class CacheView
            extends AbstractMap
            implements NamedCache
        {
        public CacheView(PartitionedCache$Storage storage)
            {
            f_storage = storage;
            }

        @Override
        public Object get(Object oKey)
            {
            Binary binValue = (Binary) f_storage.getBackingMap().get(ExternalizableHelper.toBinary(oKey));
            return binValue == null ? null : ExternalizableHelper.fromBinary(binValue);
            }

        @Override
        public boolean containsKey(Object oKey)
            {
            return f_storage.getBackingMap().containsKey(ExternalizableHelper.toBinary(oKey));
            }

        @Override
        public Object put(Object oKey, Object oValue)
            {
            return runUnit(tx -> tx.enlist(f_storage, ExternalizableHelper.toBinary(oKey)).setValue(oValue));
            }

        @Override
        public Object remove(Object oKey)
            {
            return runUnit(tx ->
                {
                StorageEntry entry = tx.enlist(f_storage, ExternalizableHelper.toBinary(oKey));
                Object       oOld  = entry.getValue();
                entry.remove(false);
                return oOld;
                });
            }

        @Override
        public int size()
            {
            return f_storage.getBackingMap().size();
            }

        @Override
        public Set entrySet()
            {
            Map map = new HashMap();
            for (Object o : f_storage.getBackingMap().entrySet())
                {
                Map.Entry entry = (Map.Entry) o;
                map.put(ExternalizableHelper.fromBinary((Binary) entry.getKey()),
                        ExternalizableHelper.fromBinary((Binary) entry.getValue()));
                }
            return map.entrySet();
            }

        @Override
        public Object invoke(Object oKey, InvocableMap.EntryProcessor processor)
            {
            return invokeAll(Collections.singleton(oKey), processor).get(oKey);
            }

        @Override
        public Map invokeAll(Collection colKeys, InvocableMap.EntryProcessor processor)
            {
            boolean fAsync    = processor instanceof AsynchronousProcessor;
            Map     mapResult = new LinkedHashMap();
            for (Object oKey : colKeys)
                {
                try
                    {
                    Object oResult = runUnit(tx -> processor.process(tx.enlist(f_storage, ExternalizableHelper.toBinary(oKey))));
                    mapResult.put(oKey, oResult);
                    if (fAsync)
                        {
                        ((AsynchronousProcessor) processor).onResult(new SimpleEntry(oKey, oResult));
                        }
                    }
                catch (RuntimeException e)
                    {
                    if (!fAsync)
                        {
                        throw e;
                        }
                    ((AsynchronousProcessor) processor).onException(e);
                    }
                }
            if (fAsync)
                {
                ((AsynchronousProcessor) processor).onComplete();
                }
            return mapResult;
            }

        @Override
        public Map invokeAll(Filter filter, InvocableMap.EntryProcessor processor)
            {
            List listKeys = new ArrayList();
            f_lockTx.lock();
            try
                {
                for (Object oKey : f_storage.getBackingMap().keySet())
                    {
                    if (InvocableMapHelper.evaluateEntry(filter, f_storage.getBackingMapContext().getReadOnlyEntry(oKey)))
                        {
                        listKeys.add(ExternalizableHelper.fromBinary((Binary) oKey));
                        }
                    }
                }
            finally
                {
                f_lockTx.unlock();
                }
            return invokeAll(listKeys, processor);
            }

        @Override
        public Object aggregate(Collection colKeys, InvocableMap.EntryAggregator aggregator)
            {
            f_lockTx.lock();
            try
                {
                Set setEntries = new LinkedHashSet();
                for (Object oKey : colKeys)
                    {
                    Binary binKey = ExternalizableHelper.toBinary(oKey);
                    setEntries.add(new StorageEntry(f_storage, binKey, (Binary) f_storage.getBackingMap().get(binKey)));
                    }
                return aggregator.aggregate(setEntries);
                }
            finally
                {
                f_lockTx.unlock();
                }
            }

        @Override
        public void addMapListener(MapListener listener)
            {
            throw new UnsupportedOperationException();
            }

        private final PartitionedCache$Storage f_storage;
        }

    // ----- inner class: ServiceEvent --------------------------------------

    /**
     * An event about entries raised to the interceptors of a dispatcher.
     */
    public abstract static class ServiceEvent<T extends Enum<T>>
            extends AbstractEvent<T>
        {
        public ServiceEvent(EventDispatcher dispatcher, T type, Set<BinaryEntry> setEntries)
            {
            super(dispatcher, type);
            f_dispatcher = (Dispatcher) dispatcher;
            f_setEntries = setEntries;
            }

        public Set<BinaryEntry> getEntrySet()
            {
            return f_setEntries;
            }

        /**
         * Raise the event to the interceptors registered for its type.
         */
        public void raise()
            {
            List list = f_dispatcher.getInterceptors(getType());
            if (list != null)
                {
                dispatch(list);
                }
            }

        private final Dispatcher f_dispatcher;

        private final Set<BinaryEntry> f_setEntries;
        }

    /**
     * The COMMITTING event of a unit of work.
     */
    public static class CommittingEvent
            extends ServiceEvent<TransactionEvent.Type>
            implements TransactionEvent
        {
        public CommittingEvent(EventDispatcher dispatcher, Set<BinaryEntry> setEntries)
            {
            super(dispatcher, TransactionEvent.Type.COMMITTING, setEntries);
            }
        }

    /**
     * The INSERTED event of an entry.
     */
    public static class InsertedEvent
            extends ServiceEvent<EntryEvent.Type>
            implements EntryEvent
        {
        public InsertedEvent(EventDispatcher dispatcher, BinaryEntry entry)
            {
            super(dispatcher, EntryEvent.Type.INSERTED, Collections.singleton(entry));
            }
        }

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

        /**
         * @param type  an event type
         *
         * @return the interceptors registered for it, in order, or null
         */
        public List getInterceptors(Enum type)
            {
            return getInterceptorMap().get(type);
            }
        }

    // ----- constants ------------------------------------------------------

    private static final Converter TO_BINARY = o -> ExternalizableHelper.toBinary(o);

    private static final Converter FROM_BINARY = o -> ExternalizableHelper.fromBinary((Binary) o);

    // ----- data members ---------------------------------------------------

    /**
     * The class loader of the thread that created the service.
     */
    private final ClassLoader f_loader = Base.getContextClassLoader();

    /**
     * The partition listeners.
     */
    private final CopyOnWriteArrayList<PartitionListener> f_listPartitionListener = new CopyOnWriteArrayList<>();

    /**
     * The partition controls, created on first use.
     */
    private final Map<Integer, PartitionedCache$PartitionControl> f_mapControl = new ConcurrentHashMap<>();

    // the properties of the service, kept as set

    private String               m_sServiceName;
    private BackingMapManager    m_manager;
    private int                  m_cPartitions = 31;

    private volatile boolean m_fStarted;

    private final ManagerContext f_ctx = new ManagerContext();

    private final Map<String, PartitionedCache$Storage> f_mapStorage = new ConcurrentHashMap<>();

    private final ReentrantLock f_lockTx = new ReentrantLock();

    private final ThreadLocal<Transaction> f_tloTx = new ThreadLocal<>();
    private boolean              m_fAcceptingClients;
    private boolean              m_fAcceptingOthers;
    private int                  m_cBackups;
    private int                  m_cBackupsOpt;
    private CopyOnWriteLongArray m_arrayBinaryMap;
    private int                  m_nDaemonState;
    private float                m_flGuardRecovery;
    private long                 m_cGuardTimeoutMillis;
    private long                 m_lDistributionNext;
    private int                  m_cDistributionRepeatMillis;
    private boolean              m_fDistributionSynchronized;
    private int                  m_nLeaseGranularity;
    private long                 m_lLockingNext;
    private Map                  m_mapMessageClass;
    private Object               m_oNotifier;
    private AtomicLong           m_atomicOldestPending;
    private volatile boolean     m_fOwnershipEnabled;
    private Listeners            m_listeners;
    private SparseArray          m_arrayProcessedEvents;
    private Map                  m_mapReferencesBinary;
    private ScopedReferenceStore m_storeScoped;
    private Map                  m_mapSerializer;
    private long                 m_cStandardLeaseMillis;
    private CopyOnWriteLongArray m_arrayStorage;
    private boolean              m_fStrictPartitioning;
    private ThreadLocal          m_tloContext;
    }
