/*
 * Extends the partitioned cache service with federation support, keeping a map from participant
 * name to StateChangeCommand and sharing it across the members of the service.
 * updateParticipantState checks the participant against the federation control and polls a
 * StateChangeRequest to all current service members. onParticipantStateChangeRequest applies such
 * a request to the local map, and createWelcomeRequests replays every stored state to a joining
 * member. The lifecycle methods build the FederatedCacheControl and FederatedCacheInterceptor on
 * start, start the control before clients are accepted, and stop it on shutdown.
 * retrieveControllerStatus polls partition owners for a ControllerStatus, and
 * setJournalCacheHighUnits puts a journal eviction policy and a unit limit on a named storage's
 * backing map.
 */
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache;

import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Acknowledgement;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$BusEventMessage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigSync;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$DispatchNotification;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$EventDispatcher;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Guard;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMemberLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyMessageReceipt;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyPollClosed;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceAnnounced;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoined;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceJoining;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceLeft;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyServiceQuiescence;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$NotifyStartup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PingRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$PollArray;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ProtocolContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$ReceiveQueue;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$Response;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid$WrapperGuardable;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$AutonomousDistribution;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$BackupAssignment;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$CentralDistribution;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$Contention;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$ConverterKeyToBinary;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$DispatchEvent;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$DistributionPlanUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$MemberConfigListener;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$MemberConfigUpdate;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$NotifyServiceLeaving;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$NotifyShutdown;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$OwnershipResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionConfig;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionFilter;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PartitionRecoverCleanup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$PinningIterator;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.PartitionedService$TransferResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$AggregateAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$AggregateFilterRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackingMapContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupConfirmRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupListenerRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupLockRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BackupSingleRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BatchContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$BinaryMap;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ClearRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ContainsAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ContainsKeyRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ContainsValueRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Continuations;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ConverterFromBinary;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ConverterValueToBinary;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$DaemonPool;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$DistributionRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$GetAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$GetRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$IndexRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvocationContext;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvokeAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvokeFilterRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$InvokeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$KeyIteratorRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$KeyListenerRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$LazyLookup;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ListenerRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$LockRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$MapEvent;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$MemberWelcome;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$MemberWelcomeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$OwnershipRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartialMapResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartialValueResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionAbandonRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionRecoverRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionSwapRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PartitionVersionSyncRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PersistenceControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PutAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$PutRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$QueryRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$QueryResponse;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$RemoveAllRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$RemoveRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$RequestCoordinator;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ResourceCoordinator;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ResultInfo;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ServiceConfig;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$SizeRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$SnapshotListRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$SnapshotRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$Storage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$StorageConfirmRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$StorageIdRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$TransferControl;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$TransferRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$UnlockRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$UpdateIndexRequest;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache$ViewMap;
import com.tangosol.internal.federation.journal.JournalCacheEvictionPolicy;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederatedCacheInterceptor;
import com.tangosol.internal.federation.service.destination.ControllerStatus;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.net.cache.ConfigurableCacheMap;
import com.tangosol.util.ListMap;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.WrapperException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class both extends PartitionedCache and implements the federation service interfaces, so the
 * FederatedCacheControl and FederatedCacheInterceptor built in onServiceStarted are handed this
 * same object.
 */
public class FederatedCache
        extends  PartitionedCache
        implements  FederatedCacheComponent, FederatedCacheService
    {
    // ---- Fields declarations ----
    
    /**
     * Property FederatedCacheControl
     *
     * The one FederatedCacheControl instance per storage node.
     */
    private com.tangosol.internal.federation.service.FederatedCacheControl __m_FederatedCacheControl;
    
    /**
     * Property FederatedCacheInterceptor
     *
     * Member Interceptors wired to this service
     */
    private com.tangosol.internal.federation.service.FederatedCacheInterceptor __m_FederatedCacheInterceptor;
    
    /**
     * Property ParticipantStateMap
     *
     * Participant state key -> StateChangeCommand
     */
    private com.tangosol.util.ObservableMap __m_ParticipantStateMap;
    /**
     * Static map from child or message name to its class, shared by every instance and filled once
     * by __initStatic.
     */
    private static com.tangosol.util.ListMap __mapChildren;
    
    /**
     * Runs at class load, so the child map is complete before any constructor, get_ChildClasses or
     * instantiateMessage call on an instance can need it.
     */
    static
        {
        __initStatic();
        }
    
    // Default constructor
    public FederatedCache()
        {
        // A null name and parent are passed along with true, so an instance built this way runs
        // __init at once and has all its defaults and children.
        this(null, null, true);
        }
    
    // Initializing constructor
    public FederatedCache(String sName, Component compParent, boolean fInitialize)
        {
        // The superclass is told not to initialize, so only this class's __init runs, exactly
        // once, and its defaults and child set are the ones in effect.
        super(sName, compParent, false);
        // With false the instance stays unconfigured: properties keep their Java defaults and no
        // children exist until __init is called.
        if (fInitialize)
            {
            __init();
            }
        }
    
    public ObservableMap NewMethod()
        {
        return null;
        }
    
    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();
        
        // state initialization: public and protected properties
        try
            {
            // Clients and other members are not accepted at construction. Any checked exception
            // thrown by these setters is rethrown as a WrapperException, so __init never throws a
            // checked exception.
            setAcceptingClients(false);
            setAcceptingOthers(false);
            // Both backup counts start at zero here.
            setBackupCount(0);
            setBackupCountOpt(0);
            setBinaryMapArray(new com.tangosol.util.CopyOnWriteLongArray());
            setDaemonState(0);
            // The guard recovery is given as the float 0.9F and the guard timeout as 60000
            // milliseconds, which is one minute.
            setDefaultGuardRecovery(0.9F);
            setDefaultGuardTimeout(60000L);
            // Long.MAX_VALUE is the largest long, so no clock reading in milliseconds reaches this
            // next-distribution time until something sets a smaller value. The same holds for the
            // locking time set below.
            setDistributionNextMillis(Long.MAX_VALUE);
            // The distribution repeat interval is 2000 milliseconds, two seconds.
            setDistributionRepeatMillis(2000);
            setDistributionSynchronized(true);
            setLeaseGranularity(0);
            setLockingNextMillis(Long.MAX_VALUE);
            setMessageClassMap(new java.util.HashMap());
            setNotifier(null);
            setOldestPendingRequestSUIDCounter(new java.util.concurrent.atomic.AtomicLong());
            setOwnershipEnabled(true);
            // The participant state map starts empty. updateParticipantState fills it across
            // members via StateChangeRequest, onParticipantStateChangeRequest writes it, and
            // createWelcomeRequests reads it.
            setParticipantStateMap(new com.tangosol.util.ObservableHashMap());
            setPartitionListeners(new com.tangosol.util.Listeners());
            setProcessedEvents(new com.tangosol.util.SparseArray());
            setReferencesBinaryMap(new com.tangosol.util.SafeHashMap());
            setScopedStore(new com.tangosol.net.internal.ScopedReferenceStore());
            // A WeakHashMap holds its keys weakly, so entries for serializer keys that are no
            // longer otherwise referenced can be dropped by the garbage collector.
            setSerializerMap(new java.util.WeakHashMap());
            setStandardLeaseMillis(0L);
            setStorageArray(new com.tangosol.util.CopyOnWriteLongArray());
            setStrictPartitioning(true);
            // One ThreadLocal per service instance, so each thread sees its own value for this
            // service.
            setTLOContext(new ThreadLocal());
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }
        
        // containment initialization: children
        _addChild(new PartitionedCache$Continuations("Continuations", this, true), "Continuations");
        // Fourteen children are added in all, each under the same string as its component name, so
        // later lookups by name find them.
        _addChild(new PartitionedCache$DaemonPool("DaemonPool", this, true), "DaemonPool");
        _addChild(new Grid$EventDispatcher("EventDispatcher", this, true), "EventDispatcher");
        // EventsHelper is the only child here of a FederatedCache-specific class. The rest come
        // from the Grid, PartitionedService and PartitionedCache families.
        _addChild(new FederatedCache$EventsHelper("EventsHelper", this, true), "EventsHelper");
        _addChild(new Grid$Guard("Guard", this, true), "Guard");
        _addChild(new PartitionedCache$LazyLookup("LazyLookup", this, true), "LazyLookup");
        _addChild(new PartitionedService$MemberConfigListener("MemberConfigListener", this, true), "MemberConfigListener");
        _addChild(new PartitionedService$PartitionConfig("PartitionConfig", this, true), "PartitionConfig");
        _addChild(new Grid$PollArray("PollArray", this, true), "PollArray");
        _addChild(new Grid$ReceiveQueue("ReceiveQueue", this, true), "ReceiveQueue");
        _addChild(new PartitionedCache$RequestCoordinator("RequestCoordinator", this, true), "RequestCoordinator");
        _addChild(new PartitionedCache$ResourceCoordinator("ResourceCoordinator", this, true), "ResourceCoordinator");
        _addChild(new PartitionedCache$ServiceConfig("ServiceConfig", this, true), "ServiceConfig");
        // set_Constructed(true) comes after every property and child is in place, so the instance
        // is only marked constructed once fully built.
        _addChild(new PartitionedCache$TransferControl("TransferControl", this, true), "TransferControl");
        
        // finalize the initialization
        set_Constructed(true);
        }
    
    // private initializer
    protected void __initPrivate()
        {
        
        // Only delegates to the superclass. This class's own fields keep their null defaults until
        // __init and onServiceStarted assign them.
        super.__initPrivate();
        }
    
    //++ getter for static property _CLASS
    /**
    * Getter for property _CLASS.<p>
    * Property containing the proper class object (as opposed to the current
    * Component.get_Class()).
    */
    public static Class get_CLASS()
        {
        Class clz;
        try
            {
            // The slash-separated path is turned into a dotted, fully qualified class name and
            // loaded by name, giving the concrete class rather than Component.get_Class().
            clz = Class.forName("com/tangosol/coherence/component/util/daemon/queueProcessor/service/grid/partitionedService/partitionedCache/FederatedCache".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            // A missing class becomes a NoClassDefFoundError, an Error, so callers of get_CLASS
            // need not handle a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }
    //-- getter for static property _CLASS
    
    //++ getter for autogen static property _CHILDREN
    /**
    * Getter for property _Children.<p>
    * Property containing a Map describing all of the nested Components that
    * comprise this class.
    */
    protected java.util.Map get_ChildClasses()
        {
        // Every instance returns the same static map filled by __initStatic, not a copy.
        return __mapChildren;
        }
    //-- getter for autogen static property _CHILDREN
    
    // static initializer
    private static void __initStatic()
        {
        // register children classes
        __mapChildren = new ListMap();
        // Each entry maps a child or message name to its class. The names passed to
        // instantiateMessage in this class, ControllerStatusRequest and StateChangeRequest, must
        // have entries here for that call to find a class.
        __mapChildren.put("Acknowledgement", Grid$Acknowledgement.get_CLASS());
        __mapChildren.put("AggregateAllRequest", PartitionedCache$AggregateAllRequest.get_CLASS());
        __mapChildren.put("AggregateFilterRequest", PartitionedCache$AggregateFilterRequest.get_CLASS());
        __mapChildren.put("AutonomousDistribution", PartitionedService$AutonomousDistribution.get_CLASS());
        __mapChildren.put("BackingMapContext", PartitionedCache$BackingMapContext.get_CLASS());
        __mapChildren.put("BackupAllRequest", PartitionedCache$BackupAllRequest.get_CLASS());
        __mapChildren.put("BackupAssignment", PartitionedService$BackupAssignment.get_CLASS());
        __mapChildren.put("BackupConfirmRequest", PartitionedCache$BackupConfirmRequest.get_CLASS());
        __mapChildren.put("BackupListenerRequest", PartitionedCache$BackupListenerRequest.get_CLASS());
        __mapChildren.put("BackupLockRequest", PartitionedCache$BackupLockRequest.get_CLASS());
        __mapChildren.put("BackupSingleRequest", PartitionedCache$BackupSingleRequest.get_CLASS());
        __mapChildren.put("BatchContext", PartitionedCache$BatchContext.get_CLASS());
        __mapChildren.put("BinaryMap", PartitionedCache$BinaryMap.get_CLASS());
        __mapChildren.put("BusEventMessage", Grid$BusEventMessage.get_CLASS());
        __mapChildren.put("CentralDistribution", PartitionedService$CentralDistribution.get_CLASS());
        __mapChildren.put("ClearRequest", PartitionedCache$ClearRequest.get_CLASS());
        __mapChildren.put("ConfigRequest", Grid$ConfigRequest.get_CLASS());
        __mapChildren.put("ConfigResponse", Grid$ConfigResponse.get_CLASS());
        __mapChildren.put("ConfigSync", Grid$ConfigSync.get_CLASS());
        __mapChildren.put("ConfigUpdate", Grid$ConfigUpdate.get_CLASS());
        __mapChildren.put("ContainsAllRequest", PartitionedCache$ContainsAllRequest.get_CLASS());
        __mapChildren.put("ContainsKeyRequest", PartitionedCache$ContainsKeyRequest.get_CLASS());
        __mapChildren.put("ContainsValueRequest", PartitionedCache$ContainsValueRequest.get_CLASS());
        __mapChildren.put("Contention", PartitionedService$Contention.get_CLASS());
        // Registers the federation request that retrieveControllerStatus instantiates and polls to
        // partition owners.
        __mapChildren.put("ControllerStatusRequest", FederatedCache$ControllerStatusRequest.get_CLASS());
        __mapChildren.put("ConverterFromBinary", PartitionedCache$ConverterFromBinary.get_CLASS());
        __mapChildren.put("ConverterKeyToBinary", PartitionedService$ConverterKeyToBinary.get_CLASS());
        __mapChildren.put("ConverterValueToBinary", PartitionedCache$ConverterValueToBinary.get_CLASS());
        __mapChildren.put("DispatchEvent", PartitionedService$DispatchEvent.get_CLASS());
        __mapChildren.put("DispatchNotification", Grid$DispatchNotification.get_CLASS());
        __mapChildren.put("DistributionPlanUpdate", PartitionedService$DistributionPlanUpdate.get_CLASS());
        __mapChildren.put("DistributionRequest", PartitionedCache$DistributionRequest.get_CLASS());
        __mapChildren.put("GetAllRequest", PartitionedCache$GetAllRequest.get_CLASS());
        __mapChildren.put("GetRequest", PartitionedCache$GetRequest.get_CLASS());
        __mapChildren.put("IndexRequest", PartitionedCache$IndexRequest.get_CLASS());
        __mapChildren.put("InvocationContext", PartitionedCache$InvocationContext.get_CLASS());
        __mapChildren.put("InvokeAllRequest", PartitionedCache$InvokeAllRequest.get_CLASS());
        __mapChildren.put("InvokeFilterRequest", PartitionedCache$InvokeFilterRequest.get_CLASS());
        __mapChildren.put("InvokeRequest", PartitionedCache$InvokeRequest.get_CLASS());
        __mapChildren.put("KeyIteratorRequest", PartitionedCache$KeyIteratorRequest.get_CLASS());
        __mapChildren.put("KeyListenerRequest", PartitionedCache$KeyListenerRequest.get_CLASS());
        __mapChildren.put("ListenerRequest", PartitionedCache$ListenerRequest.get_CLASS());
        __mapChildren.put("LockRequest", PartitionedCache$LockRequest.get_CLASS());
        __mapChildren.put("MapEvent", PartitionedCache$MapEvent.get_CLASS());
        __mapChildren.put("MemberConfigUpdate", PartitionedService$MemberConfigUpdate.get_CLASS());
        __mapChildren.put("MemberWelcome", PartitionedCache$MemberWelcome.get_CLASS());
        __mapChildren.put("MemberWelcomeRequest", PartitionedCache$MemberWelcomeRequest.get_CLASS());
        __mapChildren.put("NotifyMemberJoined", Grid$NotifyMemberJoined.get_CLASS());
        __mapChildren.put("NotifyMemberLeaving", Grid$NotifyMemberLeaving.get_CLASS());
        __mapChildren.put("NotifyMemberLeft", Grid$NotifyMemberLeft.get_CLASS());
        __mapChildren.put("NotifyMessageReceipt", Grid$NotifyMessageReceipt.get_CLASS());
        __mapChildren.put("NotifyPollClosed", Grid$NotifyPollClosed.get_CLASS());
        __mapChildren.put("NotifyResponse", Grid$NotifyResponse.get_CLASS());
        __mapChildren.put("NotifyServiceAnnounced", Grid$NotifyServiceAnnounced.get_CLASS());
        __mapChildren.put("NotifyServiceJoined", Grid$NotifyServiceJoined.get_CLASS());
        __mapChildren.put("NotifyServiceJoining", Grid$NotifyServiceJoining.get_CLASS());
        __mapChildren.put("NotifyServiceLeaving", PartitionedService$NotifyServiceLeaving.get_CLASS());
        __mapChildren.put("NotifyServiceLeft", Grid$NotifyServiceLeft.get_CLASS());
        __mapChildren.put("NotifyServiceQuiescence", Grid$NotifyServiceQuiescence.get_CLASS());
        __mapChildren.put("NotifyShutdown", PartitionedService$NotifyShutdown.get_CLASS());
        __mapChildren.put("NotifyStartup", Grid$NotifyStartup.get_CLASS());
        __mapChildren.put("OwnershipRequest", PartitionedCache$OwnershipRequest.get_CLASS());
        __mapChildren.put("OwnershipResponse", PartitionedService$OwnershipResponse.get_CLASS());
        __mapChildren.put("PartialMapResponse", PartitionedCache$PartialMapResponse.get_CLASS());
        __mapChildren.put("PartialValueResponse", PartitionedCache$PartialValueResponse.get_CLASS());
        __mapChildren.put("PartitionAbandonRequest", PartitionedCache$PartitionAbandonRequest.get_CLASS());
        __mapChildren.put("PartitionControl", PartitionedCache$PartitionControl.get_CLASS());
        __mapChildren.put("PartitionFilter", PartitionedService$PartitionFilter.get_CLASS());
        __mapChildren.put("PartitionRecoverCleanup", PartitionedService$PartitionRecoverCleanup.get_CLASS());
        __mapChildren.put("PartitionRecoverRequest", PartitionedCache$PartitionRecoverRequest.get_CLASS());
        __mapChildren.put("PartitionSwapRequest", PartitionedCache$PartitionSwapRequest.get_CLASS());
        __mapChildren.put("PartitionVersionSyncRequest", PartitionedCache$PartitionVersionSyncRequest.get_CLASS());
        __mapChildren.put("PersistenceControl", PartitionedCache$PersistenceControl.get_CLASS());
        __mapChildren.put("PingRequest", Grid$PingRequest.get_CLASS());
        __mapChildren.put("PinningIterator", PartitionedService$PinningIterator.get_CLASS());
        __mapChildren.put("ProtocolContext", Grid$ProtocolContext.get_CLASS());
        __mapChildren.put("PutAllRequest", PartitionedCache$PutAllRequest.get_CLASS());
        __mapChildren.put("PutRequest", PartitionedCache$PutRequest.get_CLASS());
        __mapChildren.put("QueryRequest", PartitionedCache$QueryRequest.get_CLASS());
        __mapChildren.put("QueryResponse", PartitionedCache$QueryResponse.get_CLASS());
        __mapChildren.put("RemoveAllRequest", PartitionedCache$RemoveAllRequest.get_CLASS());
        __mapChildren.put("RemoveRequest", PartitionedCache$RemoveRequest.get_CLASS());
        __mapChildren.put("Response", Grid$Response.get_CLASS());
        __mapChildren.put("ResultInfo", PartitionedCache$ResultInfo.get_CLASS());
        __mapChildren.put("SizeRequest", PartitionedCache$SizeRequest.get_CLASS());
        __mapChildren.put("SnapshotListRequest", PartitionedCache$SnapshotListRequest.get_CLASS());
        __mapChildren.put("SnapshotRequest", PartitionedCache$SnapshotRequest.get_CLASS());
        // Registers the federation request that both updateParticipantState and
        // createWelcomeRequests instantiate.
        __mapChildren.put("StateChangeRequest", FederatedCache$StateChangeRequest.get_CLASS());
        __mapChildren.put("Storage", PartitionedCache$Storage.get_CLASS());
        __mapChildren.put("StorageConfirmRequest", PartitionedCache$StorageConfirmRequest.get_CLASS());
        __mapChildren.put("StorageIdRequest", PartitionedCache$StorageIdRequest.get_CLASS());
        __mapChildren.put("TransferRequest", PartitionedCache$TransferRequest.get_CLASS());
        __mapChildren.put("TransferResponse", PartitionedService$TransferResponse.get_CLASS());
        __mapChildren.put("UnlockRequest", PartitionedCache$UnlockRequest.get_CLASS());
        __mapChildren.put("UpdateIndexRequest", PartitionedCache$UpdateIndexRequest.get_CLASS());
        __mapChildren.put("ViewMap", PartitionedCache$ViewMap.get_CLASS());
        __mapChildren.put("WrapperGuardable", Grid$WrapperGuardable.get_CLASS());
        }
    
    // Create a new instance of the Component class
    public static Component get_Instance()
        {
        // Factory used where a component is created by class, returning an instance already
        // initialized through the default constructor.
        return new FederatedCache();
        }
    
    //++ getter for autogen property _Module
    /**
    * Getter for property _Module.<p>
    * Auto generated
    */
    private final Component get_Module()
        {
        // The module of this component is the component itself.
        return this;
        }
    //-- getter for autogen property _Module
    
    // Create a MessageBus for the given transport; null if no transport is given.
    public MessageBus createMessageBus(String sTransport)
        {
        // The cluster builds the bus, tagged with getServiceType, which is always "FederatedCache"
        // here, together with the requested transport.
        Cluster thisCluster = getCluster();
        // A null transport returns null without creating a bus.
        return sTransport == null ? null : thisCluster.createMessageBus(getServiceType(), sTransport);
        }
    
    public List createWelcomeRequests(Member memberTo)
        {
        // The superclass list of welcome messages comes first, and the federation state messages
        // are appended after it. With an empty state map the list is returned exactly as the
        // superclass built it.
        List listRequests = super.createWelcomeRequests(memberTo);
        Map  mapStates    = getParticipantStateMap();
        
        // One StateChangeRequest is built per map entry. For example, entries for participants A
        // and B add two messages to the base list, one carrying A's command and one carrying B's.
        for (Iterator iter = mapStates.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry                        entry = (Map.Entry) iter.next();
            // The name must match a key in the static child map for instantiateMessage to return
            // this message type, and the cast assumes that class.
            FederatedCache$StateChangeRequest msg   = (FederatedCache$StateChangeRequest) instantiateMessage("StateChangeRequest");

            msg.setParticipant((String) entry.getKey());
            msg.setStateChangeCommand((StateChangeCommand) entry.getValue());
            // The singleton list addresses the message to the joining member only, so members
            // already in the service are not sent the state again.
            msg.setMemberList(Collections.singletonList(memberTo));

            listRequests.add(msg);
            }
        return listRequests;
        }
    
    /**
    * Start the federation control before accepting clients.
    */
    protected void finalizeAcceptingClients()
        {
        // The federation control is started before the superclass finishes accepting clients, so
        // it is running by the time clients are let in. It is created in onServiceStarted, so that
        // method must already have run, or the getter returns null and this call fails.
        getFederatedCacheControl().start();
        super.finalizeAcceptingClients();
        }
    
    // Accessor for the property "Depot"
    /**
    * Getter for property Depot.<p>
    * This service's socket management depot.
    */
    public Depot getDepot()
        {
        // Resolved through the cluster's socket manager on each call. The depot is not cached in
        // this service.
        return getCluster().getSocketManager().getDepot();
        }
    
    // Accessor for the property "FederatedCacheControl"
    /**
    * Getter for property FederatedCacheControl.<p>
    * The one FederatedCacheControl instance per storage node.
    */
    public FederatedCacheControl getFederatedCacheControl()
        {
        // Null until onServiceStarted creates the control. setJournalCacheHighUnits,
        // finalizeAcceptingClients and updateParticipantState all dereference it.
        return __m_FederatedCacheControl;
        }
    
    // Accessor for the property "FederatedCacheInterceptor"
    /**
    * Getter for property FederatedCacheInterceptor.<p>
    * Member Interceptors wired to this service
    */
    public FederatedCacheInterceptor getFederatedCacheInterceptor()
        {
        // Null until onServiceStarted creates the interceptor, which is given this service when it
        // is built.
        return __m_FederatedCacheInterceptor;
        }
    
    // Accessor for the property "ObservableServiceConfigMap"
    /**
    * Getter for property ObservableServiceConfigMap.<p>
    * Not supported by this service; always null.
    */
    public ObservableMap getObservableServiceConfigMap()
        {
        return null;
        }
    
    // Accessor for the property "ParticipantStateMap"
    /**
    * Getter for property ParticipantStateMap.<p>
    * Participant state key -> StateChangeCommand
    */
    public ObservableMap getParticipantStateMap()
        {
        // Returns the live map, not a copy, so changes made by callers are seen by
        // createWelcomeRequests and onParticipantStateChangeRequest.
        return __m_ParticipantStateMap;
        }
    
    // Accessor for the property "PartitionVersionCounter"
    /**
    * Getter for property PartitionVersionCounter.<p>
    */
    public long getPartitionVersionCounter(int nPartitionId)
        {
        // Reads the current value of the version counter kept by the given partition's
        // PartitionControl, with no change to it.
        return getPartitionControl(nPartitionId).getVersionCounter().get();
        }
    
    public String getServiceType()
        {
        // Fixed type name, also passed to the cluster when createMessageBus builds a bus for this
        // service.
        return "FederatedCache";
        }
    
    /**
    * Apply a participant state change; a null or empty participant applies the
    * command to all known participants.
    */
    public void onParticipantStateChangeRequest(FederatedCache$StateChangeRequest request)
        {
        // Applies a received StateChangeRequest to the local copy of the participant state map.
        Map    mapStates    = getParticipantStateMap();
        String sParticipant = request.getParticipant();
        StateChangeCommand stateChangeCommand = request.getStateChangeCommand();
        
        // A null or empty participant name means every participant already in the map.
        if (sParticipant == null || sParticipant.length() == 0)
            {
            // In the all-participants case only the values of existing keys are replaced, and no
            // key is added. For example, {A: c1, B: c2} with command c3 becomes {A: c3, B: c3},
            // while an empty map stays empty.
            for (Iterator iter = mapStates.entrySet().iterator(); iter.hasNext(); )
                {
                Map.Entry entry = (Map.Entry) iter.next();
                
                entry.setValue(stateChangeCommand);
                }
            }
        else
            {
            // A named participant is added or overwritten. For example, "C" with command c4 adds C
            // to {A: c1}, and a second request for "C" replaces c4, so the last request applied
            // wins.
            mapStates.put(sParticipant, stateChangeCommand);
            }
        }
    
    public void onServiceStarted()
        {
        // The control and interceptor are created before the superclass starts the service, so
        // both exist for the startup steps that follow, including finalizeAcceptingClients. Each
        // start replaces any instances kept from before.
        setFederatedCacheControl(new FederatedCacheControl(this));
        setFederatedCacheInterceptor(new FederatedCacheInterceptor(this));
        super.onServiceStarted();
        }
    
    /**
    * Stop the federation control, if any, then the service.
    */
    protected void onServiceStopped()
        {
        // The null check covers a stop that happens before onServiceStarted created the control.
        // When the control exists it is stopped before the superclass tears the service down.
        FederatedCacheControl cacheControl = getFederatedCacheControl();
        if (cacheControl != null)
            {
            cacheControl.stop();
            }
        super.onServiceStopped();
        }
    
    /**
    * Retrieve the ControllerStatus of the federation destination.
    * 
    * @return the ControllerStatus of the federation destination
    */
    public ControllerStatus retrieveControllerStatus()
        {
        // The name must be registered in the static child map for instantiateMessage to return
        // this request type.
        FederatedCache$ControllerStatusRequest msg = (FederatedCache$ControllerStatusRequest) instantiateMessage("ControllerStatusRequest");
        // The request goes to the member set returned by getOwnershipMemberSet(false).
        msg.setToMemberSet(getOwnershipMemberSet(false));
        
        // poll sends the request and returns its result, which is cast to ControllerStatus for the
        // caller.
        return (ControllerStatus) poll(msg);
        }
    
    // Accessor for the property "FederatedCacheControl"
    /**
    * Setter for property FederatedCacheControl.<p>
    * The one FederatedCacheControl instance per storage node.
    */
    protected void setFederatedCacheControl(FederatedCacheControl cacheControl)
        {
        // Within this class the control is assigned only in onServiceStarted.
        __m_FederatedCacheControl = cacheControl;
        }
    
    // Accessor for the property "FederatedCacheInterceptor"
    /**
    * Setter for property FederatedCacheInterceptor.<p>
    * Member Interceptors wired to this service
    */
    protected void setFederatedCacheInterceptor(FederatedCacheInterceptor newFederatedCacheInterceptor)
        {
        // Within this class the interceptor is assigned only in onServiceStarted.
        __m_FederatedCacheInterceptor = newFederatedCacheInterceptor;
        }
    
    public void setJournalCacheHighUnits(String sCacheName, int nCacheHighUnits)
        {
        // The journal cache name is used as the storage name to look up.
        ConfigurableCacheMap cacheBackingMap = getStorage(sCacheName).getBackingConfigurableCache();
        
        // A null result means the backing map is not configurable, and then neither the eviction
        // policy nor the unit limit is applied.
        if (cacheBackingMap != null)
            {
            // install the journal-specific JournalCacheEvictionPolicy implementation
            cacheBackingMap.setEvictionPolicy(new JournalCacheEvictionPolicy(getFederatedCacheControl()));
            
            // Only a positive value changes the limit. For example, 0 or -1 leaves the backing
            // map's existing high units in place, while 10000 sets them to 10000.
            if (nCacheHighUnits > 0)
                {
                cacheBackingMap.setHighUnits(nCacheHighUnits);
                }
            }
        }
    
    // Accessor for the property "ParticipantStateMap"
    /**
    * Setter for property ParticipantStateMap.<p>
    * Participant state key -> StateChangeCommand
    */
    public void setParticipantStateMap(ObservableMap newParticipantStateMap)
        {
        // Replacing the map means later welcome requests and state changes use the new instance,
        // and states held only in the old map are no longer sent to joining members.
        __m_ParticipantStateMap = newParticipantStateMap;
        }
    
    /**
    * Instruct the service members to change a particular participant state.
    * 
    * @param sParticipant        the participant name; must be a known destination
    * @param stateChangeCommand  the state change to apply
    */
    public void updateParticipantState(String sParticipant, StateChangeCommand stateChangeCommand)
        {
        // The federation control decides whether the name is a known destination. An unknown name
        // sends nothing and throws.
        if (getFederatedCacheControl().isDestination(sParticipant))
            {
            // The name must be registered in the static child map for instantiateMessage to return
            // this request type.
            FederatedCache$StateChangeRequest msgRequest = (FederatedCache$StateChangeRequest) instantiateMessage("StateChangeRequest");
            
            msgRequest.setParticipant(sParticipant);
            msgRequest.setStateChangeCommand(stateChangeCommand);
            // A snapshot of the service member set as it stands now. A member that joins later is
            // not in this list, and createWelcomeRequests sends it the states held in the map
            // instead.
            msgRequest.setMemberList(new ArrayList(getServiceMemberSet()));
            
            // The result of poll is ignored. The method returns once poll returns.
            poll(msgRequest);
            }
        else
            {
            // The message names the participant, for example "Participant X not found" for the
            // name X, and no request is sent.
            throw new RuntimeException("Participant " + sParticipant + " not found");
            }
        }

    }
