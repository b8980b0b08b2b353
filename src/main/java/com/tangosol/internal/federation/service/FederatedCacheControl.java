package com.tangosol.internal.federation.service;

import com.oracle.common.base.Continuation;
import com.oracle.common.base.Converter;
import com.oracle.common.base.Disposable;
import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.protocol.ConnectRequest;
import com.tangosol.internal.federation.protocol.FederationMessage;
import com.tangosol.internal.federation.protocol.FederationProtocol;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.internal.federation.service.bus.MessageHandler;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.destination.DestinationMBean;
import com.tangosol.internal.federation.service.management.FederatedCacheManager;
import com.tangosol.internal.federation.service.management.Origin;
import com.tangosol.internal.federation.service.tracker.EnvelopeSequence;
import com.tangosol.internal.federation.service.tracker.JournalRecordGCDaemon;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.Cluster;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.InterceptorRegistry;
import com.tangosol.net.management.AnnotatedStandardEmitterMBean;
import com.tangosol.net.management.Registry;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;
import com.tangosol.net.partition.PartitionEvent;
import com.tangosol.net.partition.PartitionListener;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Builder;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.SegmentedConcurrentMap;
import com.tangosol.util.TaskDaemon;
import com.tangosol.util.UID;
import com.tangosol.util.WrapperException;
import com.tangosol.util.processor.AsynchronousProcessor;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.NotCompliantMBeanException;

/**
 * A FederatedCacheControl object serves as a composite object which contains
 * all the necessary objects in order to run a {@link FederatedCacheComponent}.
 * </p>
 * This includes the Data Structures stored from this service,
 * the service specific {@link MessageHandler}, and various
 * admin/management mbean.
 *
 */
public class FederatedCacheControl
    {
    /**
     * Construct a FederatedCacheControl object.
     *
     * @param cacheComponent  the cache component
     */
    public FederatedCacheControl(FederatedCacheComponent cacheComponent)
        {
        String sServiceName = cacheComponent.getServiceName();

        f_converter              = new FederatedScheme.NameConverter(sServiceName);
        f_cacheComponent         = cacheComponent;
        f_backMapManager         = (FederatedScheme.Manager) cacheComponent.getBackingMapManager();
        f_partitionListener      = new FederatedPartitionListener();
        f_protocol               = new FederationProtocol();
        f_sequence               = new EnvelopeSequence(this);
        f_replicationStatus      = new JournalReplicationStatus(this);
        f_atomicPartsArriving    = new AtomicReference<PartitionSet>(new PartitionSet(cacheComponent.getPartitionCount()));
        f_stateChangeListener    = new ParticipantStateChangeListener(this);
        f_backlogEvent           = new AtomicReference<Disposable>();
        f_pendingRecords         = new AtomicInteger();

        // get the participants names
        for (Participant p : Federation.getInstance().getDestinations())
            {
            f_setDestinations.add(p.getName());
            }

        f_sLocalParticipant      = Federation.getInstance().getLocalParticipant().getName();
        f_uid                    = CacheFactory.getCluster().getLocalMember().getUid();
        f_journalFilter          = new JournalRecordEntryFilter(this, f_setDestinations, f_sLocalParticipant);
        f_daemon                 = new TaskDaemon(f_converter.convert(FEDERATED_CACHE_DAEMON_NAME));
        f_gcDaemon               = new JournalRecordGCDaemon(this, f_converter.convert(JOURNAL_GC_DAEMON_NAME));
        f_sAckCache              = f_converter.convert(ACK_CACHE_NAME);
        f_sJournalRecordCache    = f_converter.convert(JOURNAL_CACHE_NAME);
        f_sEnvelopeCache         = f_converter.convert(ENVELOPE_CACHE_NAME);
        f_setInternalCaches      = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                                           f_sAckCache,
                                           f_sJournalRecordCache,
                                           f_sEnvelopeCache)));

        // register ourselves to receive notifications
        InterceptorRegistry registry = f_backMapManager.getCacheFactory().getInterceptorRegistry();

        ((EventDispatcherRegistry)registry).registerEventDispatcher(f_dispatcher = new FederatedCacheServiceDispatcher(this));

        f_handler                = new MessageHandler(this);
        f_serviceManager         = new FederatedCacheManager(this);
        }

    /**
     * Start up this FederatedCacheControl.
     */
    public synchronized void start()
        {
        // ensure that we are not running
        if (m_fRunning == false)
            {
            f_daemon.start();

            if (f_cacheComponent.isLocalStorageEnabled())
                {
                if (!Boolean.getBoolean("federation.gc.disabled"))
                    {
                    f_gcDaemon.start();
                    }

                f_daemon.executeTask(new Runnable()
                        {
                        public void run()
                            {
                            try
                                {
                                getEnvelopeCache();
                                getJournalRecordCache();
                                f_cacheComponent.setJournalCacheHighUnits(f_sJournalRecordCache, f_backMapManager.getJCacheHighUnits());
                                }
                            catch (Throwable thr)
                                {
                                CacheFactory.log(String.format("Failed to get %s due to %s",
                                        f_sEnvelopeCache, CacheFactory.printStackTrace(thr)), 1);
                                }
                            }
                        });
                }

            f_cacheComponent.addPartitionListener(f_partitionListener);

            // initialize the StateChangeListener and create a set of default state change
            // commands for configured participants
            f_stateChangeListener.init();

            // Make sure there is an entry for each configured participant
            if (f_stateChangeListener.getParticipantStateMap().isEmpty())
                {
                Map<String,StateChangeCommand> mapState = new HashMap<String,StateChangeCommand>();
                for (Participant participant : Federation.getInstance().getDestinations())
                    {
                    mapState.put(participant.getName(), new StateChangeCommand(participant.getInitialAction()));
                    }
                f_stateChangeListener.updateParticipantStates(mapState);
                }

            // register an MBean, hence we now start generating stats
            registerMBean();

            f_handler.start();

            // start the periodic task that checks the current interval of each origin
            f_daemon.executePeriodicTask(new Runnable()
                    {
                    public void run()
                        {
                        for (Origin origin : f_mapOrigin.values())
                            {
                            origin.checkCurrentInterval();
                            }
                        }
                    },
                    5000L);

            m_fRunning = true;
            }
        }

    /**
     * Shutdown this FederatedCacheControl.
     */
    public synchronized void stop()
        {
        // ensure that we are running
        if (m_fRunning == true)
            {
            for (DestinationController controller : f_mapController.values())
                {
                controller.shutdown();
                unregisterDestinationMBean(controller);
                }

            for (Origin origin : f_mapOrigin.values())
                {
                unregisterOriginMBean(origin);
                }

            f_daemon.stop(false);
            f_gcDaemon.stop();
            f_handler.stop();

            unregisterMBean();

            m_fRunning = false;

            f_cacheComponent.removePartitionListener(f_partitionListener);
            }
        }

    /**
     * Return true if the specified participant name represents
     * one or more of the configured destinations.
     *
     * @param sParticipant  the participant
     *
     * @return true if this cluster is configured to replicate to the
     *         specified participant
     */
    public boolean isDestination(String sParticipant)
        {
        return sParticipant == null ||
               sParticipant.length() == 0 ||
               f_setDestinations.contains(sParticipant);
        }

    /**
     * Return the current state of this cluster.
     *
     * @return a map of the current participant state
     */
    public Map<String,String> getLocalState()
        {
        Map<String,String> map = new HashMap<String,String>();
        for (DestinationController controller : f_mapController.values())
            {
            map.put(controller.getParticipant().getName(), controller.getDestination().getState());
            }

        return map;
        }

    /**
     * Return the pending apply count
     */
    public int getPendingApplyCount()
        {
        return f_pendingRecords.get();
        }

    /**
     * Attempt to connect to another participant. A failure will throw an exception
     * otherwise a successful connection will dispatch a connecting event then an
     * event specifying a healthy state.
     *
     * @param sParticipant  the participant name
     */
    public void connect(String sParticipant)
        {
        f_dispatcher.dispatchConnecting(sParticipant);

        EndPointManager manager  = f_handler.getEndPointManager();
        ConnectRequest  request  = (ConnectRequest) manager.getMessageFactory().createMessage(ConnectRequest.TYPE_ID);

        request.setCurrentVersion(f_protocol.getCurrentVersion());
        request.setSupportedVersion(f_protocol.getSupportedVersion());
        request.setClusterName(CacheFactory.getCluster().getClusterName());

        Participant   participant   = Federation.getInstance().findParticipant(sParticipant);
        long          cMillis       = participant.getConnectTimeoutMillis();
        Request.Status status       = f_handler.sendRequest(request, sParticipant);
        Response       response;

        try
            {
            response = status.waitForResponse(cMillis);
            }
        catch (RequestTimeoutException e)
            {
            throw new RequestTimeoutException(
                "Timeout while connecting to " + sParticipant, e);
            }

        assert response != null;

        if (response.isFailure())
            {
            throw Base.ensureRuntimeException(new ConnectException(response.getResult().toString()));
            }

        ConnectRequest.Result result      = (ConnectRequest.Result) response.getResult();
        String                sCluster    = result.getClusterName();

        if (!sParticipant.equals(sCluster))
            {
            throw new IllegalStateException(String.format(
                "Participant configured with name '%s' responded with Cluster name of '%s'",
                sParticipant, sCluster));
            }

        manager.registerEndPoint(sParticipant,((FederationMessage) response).getEndPoint(),
                                result.getProtocolVersion());
        }

    /**
     * Disconnect from an outbound participant.
     *
     * @param sParticipant  the participant to disconnect
     */
    public void disconnect(String sParticipant)
        {
        CacheFactory.log(String.format("Issuing disconnect to %s", sParticipant));

        getMessageHandler().disconnect(sParticipant);
        }

    /**
     * Attempt to send the list of replicate entries to the
     * specified destination.
     *
     * @param sParticipant   the participant name to send the request to
     * @param nPid           the partition Id in question
     * @param nEnd           the new end position of the bucket
     * @param iterRecords    the journal records to be replicated
     *
     * @return the number of entries within the replicate records
     */
    public int send(String                                                  sParticipant,
                    int                                                     nPid,
                    long                                                    nEnd,
                    Iterator<Map.Entry<PartitionAwareLong, JournalRecord>>  iterRecords)
        {
        ReplicateMessage           request    = instantiateReplicateMessage(sParticipant, iterRecords);
        PartitionAwareLong         last       = request.getLast();
        JournalReplicationStatus   repStatus  = getReplicationStatus();
        int                        cRecs      = request.getRecordCount();

        if (cRecs > 0 && request.getPartitionStreamId() != null)
            {
            long lMsgLen  = f_handler.sendMessage(request, sParticipant);

            JournalTrace.trace(JournalTrace.Event.REPLICATE_REQUEST_SENT, nPid, sParticipant,
                    new Builder<String>()
                        {
                        public String realize()
                            {
                            return String.format("ids %d - %d",
                                                request.getFirst().getLong(),
                                                request.getLast().getLong());
                            }
                        });

            repStatus.advanceLastProcessed(sParticipant, nPid, nEnd);
            repStatus.advanceLastSent(sParticipant, nPid, last.getLong());

            DestinationController destController  = ensureController(sParticipant);

            destController.getBandwidthControl().incrementCurrentUtilizedBandwidth(lMsgLen);

            destController.incrementBytesSentCount(lMsgLen);
            destController.incrementMsgsSentCount();
            destController.incrementJRecordsSentCount(cRecs);
            destController.incrementBytesSentSecs(lMsgLen);
            destController.incrementMsgsSentSecs();
            }
        else
            {
            // nothing to replicate; mark the range as processed, sent and acknowledged

            repStatus.advanceLastProcessed(sParticipant, nPid, nEnd);
            repStatus.advanceLastSent(sParticipant, nPid, nEnd);

            repStatus.ack(sParticipant, new PartitionAwareLong(nPid, nEnd));

            JournalTrace.trace(JournalTrace.Event.REPLICATE_REQUEST_DROPPED, nPid, sParticipant,
                    new Builder<String>()
                        {
                        public String realize()
                            {
                            return String.format("ids %d - %d",
                                                request.getFirst().getLong(),
                                                request.getLast().getLong());
                            }
                        });
            }

        return cRecs;
        }

    /**
     * Return the name converter for this service.
     *
     * @return the name converter for this service
     */
    public Converter<String,String> getNameConverter()
        {
        return f_converter;
        }

    /**
     * Return the cache names used to internally make
     * up the federation service.
     *
     * @return the set of cache names used by the service
     */
    public Set<String>  getInternalCacheNames()
        {
        return f_setInternalCaches;
        }

    /**
     * Return the name of the journal record cache.
     *
     * @return the name of the journal record cache
     */
    public String getJournalCacheName()
        {
        return f_sJournalRecordCache;
        }

    /**
     * Return the name of the envelope cache.
     *
     * @return the name of the envelope cache
     */
    public String getEnvelopeCacheName()
        {
        return f_sEnvelopeCache;
        }

    /**
     * Return the name of the ack cache.
     *
     * @return the name of the ack cache
     */
    public String getAckCacheName()
        {
        return f_sAckCache;
        }

    /**
     * Returns true if the journal holds a record for this binary entry
     * operation.
     *
     * @param binEntry  the binary operation being performed on behalf
     *                  of the entry
     *
     * @return true if the journal holds a record for this binary entry
     *         operation.
     */
    public boolean isJournalEnabled(BinaryEntry binEntry)
        {
        // journaling is enabled if the cache has at least one active target participant
        return !getActiveTargetParticipants(binEntry.getBackingMapContext().getCacheName()).isEmpty();
        }

    /**
     * Returns true if this service is the primary owner of the given partition.
     *
     * @param nPid  the partition Id to consider
     *
     * @return true if this service is the primary owner of the given partition.
     */
    public boolean isPartitionOwned(int nPid)
        {
        boolean fOwned = f_cacheComponent.isPrimaryOwner(nPid);

        // once the partition is owned, it is no longer arriving
        if (fOwned && f_atomicPartsArriving.get().contains(nPid))
            {
            modifyPartitionsArrivedSet(nPid, false);
            }

        return fOwned;
        }

    /**
     * Returns true if this service acquiring this partition via transfer, and
     * the transfer has not yet completed.
     *
     * @param nPid  the partition Id to consider
     *
     * @return true if this service acquiring this partition via transfer, and
     *              the transfer has not yet completed.
     */
    public boolean isPartitionArriving(int nPid)
        {
        return f_atomicPartsArriving.get().contains(nPid);
        }

    /**
     * Create a PartitionSet with a size of full number of partitions within this
     * service.
     *
     * @return a PartitionSet.
     */
    public PartitionSet instantiatePartitionSet()
        {
        return new PartitionSet(getCacheService().getPartitionCount());
        }


    /**
     * Create a processor that may generate asynchronous invocation.
     *
     * @param processor        the entry processor
     * @param nPid             the partition to execute on
     * @param fFlowCtrl        whether flow control is enabled
     * @param continuation     the completion callback
     * @param continuationFail the failure callback
     *
     */
    public ContinuationProcessor instantiateProcessor(InvocableMap.EntryProcessor processor, int nPid,
                                                      boolean        fFlowCtrl, Continuation continuation,
                                                      Continuation   continuationFail)
        {
        return new ContinuationProcessor(processor, Math.max(nPid,1), fFlowCtrl, continuation, continuationFail);
        }

    /**
     * Ensure the user cache locally to this participant.
     *
     * @param sCache  the cache name
     */
    public void ensureUserCache(String sCache)
        {
        NamedCache cache = f_mapUserCache.get(sCache);

        if (cache == null)
            {
            cache = f_backMapManager.getCacheFactory().ensureCache(sCache, f_cacheComponent.getContextClassLoader());

            // eagerly realize the cache, forcing it to be created
            cache.size();
            f_mapUserCache.put(sCache, cache);
            }
        }

    /**
     * Process the replicate message.
     *
     * @param request       the request to be processed
     * @param continuation  the continuation to send the response
     */
    public void onReplicateMessage(ReplicateMessage            request,
                                   Continuation<Message>       continuation)
        {
        String  sSrcParticipant  = request.getParticipantName();
        int     nPid             = request.getFirst().getPartitionId();

        assert sSrcParticipant != null;

        JournalTrace.trace(JournalTrace.Event.REPLICATE_REQUEST_RECEIVED, nPid, sSrcParticipant,
                new Builder<String>()
                    {
                    public String realize()
                        {
                        return String.format("ids %d - %d",
                                            request.getFirst().getLong(),
                                            request.getLast().getLong());
                        }
                    });

        m_fStorageEnabled = m_fStorageEnabled ? m_fStorageEnabled : f_cacheComponent.getOwnershipEnabledMembers().size() > 0;

        ReplicateMessageHandler handler = new ReplicateMessageHandler(this, request,
                                                                      continuation,
                                                                      nPid, sSrcParticipant);
        f_pendingRecords.incrementAndGet();

        f_daemon.executeTask(handler);
        }

    /**
     * Process the replicate response message.
     *
     * @param response      the response
     * @param continuation  the continuation for the response
     */
    public void onReplicateAckMessage(ReplicateAckMessage     response,
                                      Continuation            continuation)
        {
        continuation.proceed(null);

        String              sParticipant  = response.getParticipantName();
        PartitionAwareLong  last          = response.getLast();
        int                 nPid          = last.getPartitionId();

        JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, last.getPartitionId(), sParticipant,
                new Builder<String>()
                    {
                    public String realize()
                        {
                        return response.toString();
                        }
                    });

        if (isPartitionOwned(nPid))
            {
            DestinationController    controller = ensureController(sParticipant);

            if (response.getError() != null)
                {
                StringBuilder builder = new StringBuilder();

                builder.append("Participant ")
                       .append(sParticipant)
                       .append(" reported the following error while performing replication: ")
                       .append(response.getError());

                String sErr = builder.toString();

                CacheFactory.log(sErr, 1);

                // fail the participant, and do not attempt a retry
                f_cacheComponent.updateParticipantState(sParticipant,
                        new StateChangeCommand(StateChangeCommand.Action.FAIL).setReason(sErr));

                return;
                }

            ReplicateAckMessage.Action action = response.getAction();

            switch (action)
                {
                case RETRY:

                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, nPid, sParticipant,
                            new Builder<String>()
                                {
                                public String realize()
                                    {
                                    return String.format("retry requested for record ids %d - %d",
                                                       response.getLastAck(), response.getLast().getLong());
                                    }
                                });

                    getReplicationStatus().resetParticipantToLastAck(sParticipant);

                    PartitionSet parts = instantiatePartitionSet();
                    parts.add(response.getLast().getPartitionId());
                    f_mapController.get(sParticipant).notifyPending(parts);
                    break;

                case ACCEPTED:
                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, nPid, sParticipant,
                            new Builder<String>()
                                {
                                public String realize()
                                    {
                                    return String.format("last ack'ed message id = %d", last.getLong());
                                    }
                                });

                    getReplicationStatus().ack(sParticipant, last);
                    break;

                case SKIPPED:
                    final long nLastAck = response.getLastAck();
                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, nPid, sParticipant,
                            new Builder<String>()
                                {
                                public String realize()
                                    {
                                    return String.format("skip message id = %d", nLastAck);
                                    }
                                });

                    JournalReplicationStatus repStatus = getReplicationStatus();

                    repStatus.advanceLastProcessed(sParticipant, nPid, nLastAck);
                    repStatus.advanceLastSent(sParticipant, nPid, nLastAck);
                    repStatus.ack(sParticipant, new PartitionAwareLong(nPid, nLastAck));
                    break;

                case STALE:
                    // log the event, but still mark the batch as replicated
                    CacheFactory.log(String.format("partition %d|%s|stale partitionstream id reported by participant %s",
                            nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, sParticipant), 1);

                    getReplicationStatus().ack(sParticipant, last);
                    break;

                case REJECTED:

                    // if we are explicitly told to reject the event, we will error
                    final String sErr = String.format("partition %d|%s|rejected by participant %s",
                                                            nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, sParticipant);
                    CacheFactory.log(sErr, 1);

                    controller.onError(sErr);
                    break;

                default:
                    String sErrDefault = String.format("partition %d|%s|unknown action %s from participant %s",
                                                       nPid, JournalTrace.Event.REPLICATE_RESPONSE_RECEIVED, action, sParticipant);
                    CacheFactory.log(sErrDefault, 1);

                    controller.onError(sErrDefault);
                    break;
                }

            // Update the durations, and counts based on the response
            long   cPendingMillis    = response.getBatchPendingMillis();
            long   cApplyMillis      = response.getApplyDurationMillis();
            long   cRoundtripMillis  = response.getReceivedTimestamp() - response.getRequestSentTime();

            controller.incrementPendingMillisCount(cPendingMillis);
            controller.incrementMsgsAckedCount();
            controller.incrementJRecordsApplyMillisCount(cApplyMillis);
            controller.incrementRoundTripMillisCount(cRoundtripMillis);
            }
        else
            {
            JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_IGNORED, last.getPartitionId(),
                    sParticipant, null);
            }
        }

    /**
     * Process a connection request.
     *
     * @param request      the request to process
     * @param continuation the callback to respond
     */
    public void onConnectRequest(ConnectRequest request,
                                 Continuation<Message> continuation)
        {
        f_daemon.executeTask(
                new ConnectRequestHandler(request, continuation, getProtocol(), getEndPointManager()));

        }

    /**
     * Receive a notification that this Destination no longer is
     * connected.
     *
     * @param sParticipant  the participant that has disconnected
     */
    public void onDisconnect(String sParticipant)
        {
        CacheFactory.log(String.format("participant %s disconnected ", sParticipant), 3);

        f_dispatcher.dispatchDisconnected(sParticipant);

        // check to see if there was an established communication to this participant;
        // if not, then we don't need to update the destination controller.
        DestinationController controller = f_mapController.get(sParticipant);

        if (controller != null)
            {
            controller.onEndpointDisconnected();
            }
        }

    /**
     * Receive a notification that the local cluster is experiencing an excessive backlog of
     * inbound replication, dispatch the event and log the event.
     *
     * @param event  the event to dispose of when the backlog has cleared
     */
    public void onLocalBacklog(Disposable event)
        {
        f_dispatcher.dispatchBacklogExcessive(f_sLocalParticipant);

        CacheFactory.log(String.format("Excessive backlog of incoming replication detected, %d records are pending replication",
                f_pendingRecords.get()));

        f_backlogEvent.set(event);
        }

    /**
     * Receive a notification that the attempting to replicate to the given participant
     * is excessive backlogged, and dispatch the event.
     *
     * @param sParticipant  the participant to update the state
     */
    public void onBacklogExcessive(String sParticipant)
        {
        CacheFactory.log(String.format("BACKLOG_EXCESSIVE from participant %s", sParticipant));

        f_dispatcher.dispatchBacklogExcessive(sParticipant);
        ensureController(sParticipant).onBacklogExcessive();
        }

    /**
     * Receive a notification that the attempting to replicate to the given participant
     * no longer excessive backlogged, and dispatch the event.
     *
     * @param sParticipant  the participant to update the state
     */
    public void onBacklogNormal(String sParticipant)
        {
        f_dispatcher.dispatchBacklogNormal(sParticipant);
        ensureController(sParticipant).onBacklogNormal();
        }

    /**
     * Receive a notification that a specified participant status has changed to stopped.
     *
     * @param sParticipant  the participant to stop
     */
    public void onStopped(String sParticipant)
        {
        int nId = Federation.getInstance().findParticipant(sParticipant).getId();

        BitSet setCurrent;
        BitSet setNew;

        do
            {
            // prepare the current data set
            setCurrent = f_stoppedDestinations.get();
            setNew     = new BitSet();

            // load the current data set and change it by adding the participantID
            setNew.or(setCurrent);
            setNew.set(nId);
            }
        while (!f_stoppedDestinations.compareAndSet(setCurrent, setNew));
        }

    /**
     * Receive a notification that a specified participant status has changed to resume.
     *
     * @param sParticipant  the participant to resume
     */
    public void onResuming(String sParticipant)
        {
        int nId = Federation.getInstance().findParticipant(sParticipant).getId();

        BitSet setCurrent;
        BitSet setNew;

        do
            {
            // prepare the current data set
            setCurrent = f_stoppedDestinations.get();
            setNew     = new BitSet();

            // load the current data set and change it by removing the participantID
            setNew.or(setCurrent);
            setNew.clear(nId);
            }
        while (!f_stoppedDestinations.compareAndSet(setCurrent, setNew));
        }

    /**
     * Receive a notification a certain partition has departed.
     *
     * @param nPid  the partition Id
     */
    public void onPartitionDeparted(int nPid)
        {
        // remove the departed partition from the pending set of every controller
        for (DestinationController controller : getControllers())
            {
            controller.removePending(nPid);
            }

        // clear the state held for this partition
        clearPartition(nPid);

        modifyPartitionsArrivedSet(nPid, false);
        }

    /**
     * Receive a notification that this node has become the owner of the
     * given partition.
     *
     * @param nPid  the partition Id
     */
    public void onPartitionAssigned(int nPid)
        {
        // no journal, envelope or ack entries are known for this partition
        onPartitionArriving(nPid, Collections.<BinaryEntry>emptySet(),
                                  Collections.<BinaryEntry>emptySet(),
                                  Collections.<BinaryEntry>emptySet());
        }

    /**
     * Receive a notify that this node has the ownership for the given partition,
     * and the JournalRecordCache and EnvelopeCache contents.
     *
     * @param nPid          the partition Id
     * @param setJournal    the JournalRecord cache entries for this partition
     * @param setEnv        the EnvelopeCache entries for this partition
     * @param setAck        the AckCache entries for this partition
     */
    public void onPartitionArriving(int                 nPid,
                                    Set<BinaryEntry>    setJournal,
                                    Set<BinaryEntry>    setEnv,
                                    Set<BinaryEntry>    setAck)
        {
        JournalReplicationStatus       repStatus   = getReplicationStatus();

        // indicate that the partition has arrived, and clear old data
        modifyPartitionsArrivedSet(nPid, true);
        clearPartition(nPid);

        long                         nMinEnvId     = -1;
        long                         nMaxEnvId     = -1;
        long                         nNextEnvId    = 1;
        Map<Binary, PartitionAwareLong>  mapEnv    = new HashMap<Binary, PartitionAwareLong>();

        // go through the envelope cache, find the lowest and highest envelope ids
        // and map each journal record key to its envelope key
        for (BinaryEntry binEntry : setEnv)
            {
            Object oKey = binEntry.getKey();

            if (oKey instanceof PartitionAwareLong)
                {
                long    nId = ((PartitionAwareLong)oKey).getLong();

                // track the lowest and highest envelope ids
                if (nMinEnvId == -1 || nId < nMinEnvId)
                    {
                    nMinEnvId = nId;
                    }

                if (nId > nMaxEnvId)
                    {
                    nMaxEnvId = nId;
                    }

                // map the journal record key to the envelope key
                mapEnv.put(binEntry.getBinaryValue(), (PartitionAwareLong) oKey);
                }
            else if (oKey instanceof SimplePartitionKey)
                {
                nNextEnvId = (Long)binEntry.getValue();
                }
            }

        // advance the latest known envelope id, which will update the next envelope id
        final String sEnvSummary = String.format("envelope low=%d, high=%d, next=%d, total=%d",
                nMinEnvId, nMaxEnvId, nNextEnvId, setEnv.size());

        JournalTrace.trace(JournalTrace.Event.PARTITION_ARRIVED, nPid, null,
                new Builder<String>()
                    {
                    public String realize()
                        {
                        return sEnvSummary;
                        }
                    });

        getEnvelopeSequence().advanceLatestCommitted(nPid, nMaxEnvId == -1 ? nNextEnvId - 1 : nMaxEnvId);
        getEnvelopeSequence().setInitialEnvelopeId(nPid, nMinEnvId == -1 ? nNextEnvId - 1 : nMinEnvId - 1);

        // Initialize the JournalReplicationStatus
        repStatus.initializePartitionTracker(nPid, nMinEnvId == -1 ? -1 : nMinEnvId -1);

        PartitionStreamId   partStreamId = null;
        AckKey              ackKey       = null;

        // initialize the PartitionStream data structure for the given partition
        for (BinaryEntry binEntry : setAck)
            {
            ackKey = (AckKey) binEntry.getKey();

            if (ackKey.isOutbound())
                {
                partStreamId = (PartitionStreamId) binEntry.getValue();
                partStreamId.incrSecondaryId();
                break;
                }
            }

        if (partStreamId == null)
            {
            // create a new stream id;
            ackKey = new AckKey(-1,
                                CacheFactory.getCluster().getClusterName(),
                                nPid);
            partStreamId = new PartitionStreamId().reset();
            }

        repStatus.setPartitionStreamId(nPid, partStreamId);

        final AckKey             ackKeyFinal      = ackKey;
        final PartitionStreamId  partStreamIdFinal   = partStreamId;

        // update the ack cache without blocking the current thread
        f_daemon.executeTask(
            new Runnable()
                {
                public void run()
                    {
                    try
                        {
                        getJournalRecordAckCache().put(ackKeyFinal, partStreamIdFinal);
                        }
                    catch (Exception ex)
                        {
                        CacheFactory.log(
                            String.format("partition %d|Failed to update AckCache with the latest outbound PartitionStreamId",
                            ackKeyFinal.getPartitionId()),
                            1);
                        }
                    }
                });

        List<Binary>                     listFound    = new ArrayList<Binary>();
        long                             nId          = 0;

        // go through the journal cache for each journal record and calculate
        // the set of destinations for which the record applies.
        for (BinaryEntry binEntry : setJournal)
            {
            JournalRecord  jrnlRecord   = (JournalRecord) binEntry.getValue();
            Set<JournalRecordEntry>     setJREntries = jrnlRecord.getEntrySet();
            Set<String>                 setDst       = new HashSet<String>();
            Binary                      binJRKey          = binEntry.getBinaryKey();
            BackingMapManagerContext    ctx           = f_backMapManager.getContext();

            for (JournalRecordEntry jrEntry : setJREntries)
                {
                jrEntry.setContext(ctx);

                setDst.addAll(f_journalFilter.evaluate(jrEntry));
                }

            // record the destinations only if there are any
            if (!setDst.isEmpty())
                {
                addDestinationsForJRKey(binJRKey, setDst);
                }

            // locate the envelope Id for this record
            PartitionAwareLong envKey = mapEnv.get(binJRKey);

            if (envKey != null)
                {
                listFound.add(binJRKey);
                nId = Math.max(nId, envKey.getLong());
                }
            else
                {
                CacheFactory.log(String.format("partition %d|detected journal records without an envelope",
                                               nPid), 1);
                }
            }

        if (!listFound.isEmpty())
            {
            notifyPending(nPid, nId, listFound);
            }
        }

    /**
     * Receive notification from the backing map listener with a set of envelope ids, which
     * represent the replication requests for specified participants.
     *
     * @param setEnv  the envelope ids that are committed to this node
     */
    public void onEnvelopeCacheRecordInserted(Set<BinaryEntry> setEnv)
        {
        // update the sequence Id and notify the destinations that there is pending
        // replication requests
        for (BinaryEntry binEntry : setEnv)
            {
            Object oKey = binEntry.getKey();

            if (oKey instanceof PartitionAwareLong)
                {
                PartitionAwareLong  keyEnv = (PartitionAwareLong) oKey;
                Binary              binJRKey    = binEntry.getBinaryValue();

                int nPid = keyEnv.getPartitionId();

                // advance the sequence Id
                getEnvelopeSequence().advanceLatestCommitted(nPid, keyEnv.getLong());

                // notify the Destinations
                notifyPending(nPid, keyEnv.getLong(),  Collections.singletonList(binJRKey));
                }
            }
        }

    /**
     * Return true if this cluster holds data.
     *
     * @return true if this cluster holds data
     */
    public boolean hasStorageEnabledMembers()
        {
        return m_fStorageEnabled;
        }

    /**
     * Records the participants to which an journal record should be replicated.
     *
     * @param binKey             the journal record key
     * @param setDestinations    the set of destinations for which the given journal record
     *                           applies to
     */
    public void addDestinationsForJRKey(Binary binKey, Set<String> setDestinations)
        {
        f_mapJournalDestinations.put(binKey, setDestinations);
        }

    /**
     * Return the journal record filter for the service.
     *
     * @return the journal record filter for the service
     */
    public JournalRecordEntryFilter getJournalRecordFilter()
        {
        return f_journalFilter;
        }

    /**
     * Register the service MBean in the cluster management registry.
     */
    protected void registerMBean()
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();

        if (registry != null)
            {
            String sName = registry.ensureGlobalName(String.format(
                    "type=Federation,service=%s", getCacheServiceName()));

            registry.register(sName, f_serviceManager);
            }
        }

    /**
     * Unregister the service MBean from the cluster management registry.
     */
    protected void unregisterMBean()
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();

        if (registry != null)
            {
            String sName = registry.ensureGlobalName(String.format(
                    "type=Federation,service=%s", getCacheServiceName()));

            registry.unregister(sName);
            }
        }

    /**
     * Register origin MBeans in the cluster management registry.
     */
    protected void registerOriginMBean(Origin origin)
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();

        if (registry != null)
            {
            String sName = registry.ensureGlobalName(String.format(
                    "type=Federation,service=%s,subType=Origin,name=%s",
                    getCacheServiceName(),
                    origin.getOriginParticipant()));

            registry.register(sName, origin);
            }
        }

    /**
     * Unregister origin MBeans in the cluster management registry.
     */
    protected void unregisterOriginMBean(Origin origin)
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();

        if (registry != null)
            {
            String sName = registry.ensureGlobalName(String.format(
                "type=Federation,service=%s,subType=Origin,name=%s",
                getCacheServiceName(),
                origin.getOriginParticipant()));

            registry.unregister(sName);
            }
        }

    /**
     * Register destination MBeans in the cluster management registry.
     */
    public void registerDestinationMBean(DestinationController controller)
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();

        if (registry != null)
            {
            String sName = registry.ensureGlobalName(
                String.format("type=Federation,service=%s,subType=Destination,name=%s",
                              getCacheServiceName(),
                              controller.getParticipant().getName()));

            try
                {
                registry.register(sName, new AnnotatedStandardEmitterMBean(
                        controller.getDestination(),
                        DestinationMBean.class));
                }
            catch (NotCompliantMBeanException e)
                {
                throw new WrapperException(e);
                }
            }
        }

    /**
     * Unregister destination MBeans in the cluster management registry.
     */
    public void unregisterDestinationMBean(DestinationController controller)
        {
        Cluster  cluster  = getCacheService().getCluster();
        Registry registry = cluster.getManagement();

        if (registry != null)
            {
            String sName = registry.ensureGlobalName(
                String.format("type=Federation,service=%s,subType=Destination,name=%s",
                              getCacheServiceName(),
                              controller.getParticipant().getName()));

            registry.unregister(sName);
            }
        }

    /**
     * Return a ReplicateMessage based on the participant name and a
     * journal record iterator.
     *
     * @param sParticipant  the participant name
     * @param iter          the journal record iterator
     *
     * @return a ReplicateMessage for the the supplied
     *         journal record iterator
     */
    protected ReplicateMessage instantiateReplicateMessage(String                                         sParticipant,
                                                           Iterator<Map.Entry<PartitionAwareLong,
                                                                              JournalRecord>>             iter)
        {
        DestinationController                       controller    = ensureController(sParticipant);
        PartitionAwareLong                          first         = null;
        PartitionAwareLong                          last          = null;
        Map<PartitionAwareLong, JournalRecord>      map           = new LinkedHashMap<PartitionAwareLong, JournalRecord>();
        Filter                                      filterDist    = f_journalFilter.getDistributionFilter(sParticipant);
        final long                                  ldtNow        = Base.getLastSafeTimeMillis();
        long                                        cTotalPendingMillis = 0;
        int                                         cEntries            = 0;

        while (iter.hasNext())
            {
            final Map.Entry<PartitionAwareLong, JournalRecord>  recordEntry           = iter.next();
            cTotalPendingMillis                                                      += ldtNow - recordEntry.getValue().getCreatedTimestamp();
            Set<JournalRecordEntry>                             setRecordEntries      = new HashSet<JournalRecordEntry>();

            if (first == null)
                {
                first = recordEntry.getKey();
                }

            for (final JournalRecordEntry entry : recordEntry.getValue().getEntrySet())
                {
                FederatedCacheMetadata.ParticipantMetadata participantMetadata  = f_backMapManager.getMetaData(
                                                           entry.getSourceCacheName())
                                                           .getParticipantMetadata(sParticipant);

                entry.setContext(f_backMapManager.getContext());

                if (participantMetadata.isSender(f_sLocalParticipant))
                    {
                    // evaluate the entry against the participant's distribution filter
                    if (filterDist.evaluate(entry))
                        {
                        String sDestCache = participantMetadata.getDestinationCache();

                        if (sDestCache != null)
                            {
                            entry.setDestCacheName(sDestCache);
                            }

                        setRecordEntries.add(entry);

                        cEntries++;
                        }
                    else
                        {
                        // Issue a trace for tracking entries that were created locally, but vetoed by
                        // the distribution filter
                        JournalTrace.trace(JournalTrace.Event.DISTRIBUTION_FILTER_VETOED_ENTRY,
                                recordEntry.getKey().getPartitionId(), sParticipant,
                                new Builder<String>()
                                    {
                                    public String realize()
                                        {
                                        return String.format("Key = %s Entry = %s",
                                                              recordEntry.getKey(), entry.toString());
                                        }
                                    });
                        }
                    }

                }

            if (!setRecordEntries.isEmpty())
                {
                map.put(recordEntry.getKey(), new JournalRecord(setRecordEntries));
                }

            last = recordEntry.getKey();
            }

        ReplicateMessage request = (ReplicateMessage) getEndPointManager()
                                       .getMessageFactory(sParticipant)
                                       .createMessage(ReplicateMessage.TYPE_ID);

        request.setRecords(new ArrayList<Map.Entry<PartitionAwareLong, JournalRecord>>(map.entrySet()));
        request.setPartitionStreamId(getReplicationStatus().getPartitionStreamId(
                                     CacheFactory.getCluster().getClusterName(),
                                     first.getPartitionId()));

        request.setFirst(first);
        request.setLast(last);
        request.setEntryCount(cEntries);
        request.setRequestSentTimestamp(ldtNow);
        request.setBatchPendingMillis(cEntries == 0 ? 0 : cTotalPendingMillis / cEntries);

        controller.incrementEntriesSentCount(cEntries);

        return request;
        }

    /**
     * Notify a list of JournalRecord keys for replication.
     *
     * @param nPid        the partition Id for the given keys
     * @param nId         the envelope Id which holds the keys
     * @param listKeys    the list of JournalRecord keys to process
     */
    protected void notifyPending(int nPid, long nId, List<Binary> listKeys)
        {
        PartitionSet        parts           = instantiatePartitionSet();
        Set<String>         setDestinations = new HashSet<String>();

        parts.add(nPid);

        // get the set of destinations that may receive this record
        for (Binary binKey : listKeys)
            {
            // collect the destinations registered for the record, if any
            Set<String> setDst = f_mapJournalDestinations.remove(binKey);

            if (setDst != null)
                {
                setDestinations.addAll(setDst);
                }
            }

        // notify the controllers that we have replication pending
        for (String sDestination : setDestinations)
            {
            ensureController(sDestination).notifyPending(parts);
            }

        // set of participants that will skip replication
        Set<String> setSkipped = new HashSet<String>(f_setDestinations);

        setSkipped.removeAll(setDestinations);

        // mark the envelope as processed for the participants that skip it
        skipProcessing(nPid, nId, setSkipped);
        }

    /**
     * Update the state of all participants with the given error information.
     *
     * @param sDesc  the error information
     */
    public void notifyError(String sDesc)
        {
        for (DestinationController controller : f_mapController.values())
            {
            f_cacheComponent.updateParticipantState(controller.getParticipant().getName(),
                    new StateChangeCommand(StateChangeCommand.Action.FAIL).setReason(sDesc));
            }
        }

    /**
     * Bypass replication to the specified participants for the the
     * given partition and envelope Id. The participant will be marked
     * as processed and the participants sequence Id will be updated.
     *
     * @param nPid          the partition
     * @param nId           the envelope Id
     * @param setParticipants  the names of the participants that will
     *                      skip processing
     */
    protected void skipProcessing(int nPid, final long nId, Set<String> setParticipants)
        {
        JournalReplicationStatus repStatus = getReplicationStatus();

        for (String sParticipant : setParticipants)
            {
            JournalTrace.trace(JournalTrace.Event.SKIP_PROCESSING, nPid, sParticipant,
                    new Builder<String>()
                        {
                        public String realize()
                            {
                            return String.valueOf(nId);
                            }
                        });

            repStatus.recordSkipped(sParticipant, nPid, nId);
            }
        }

    /**
     * Clear the state of the given partition. In doing so, all state
     * regarding the given partition will be cleared, (like sequence
     * Id, last processed, etc).
     *
     * @param nPid  the partition Id to reset
     */
    protected void clearPartition(int nPid)
        {
        getEnvelopeSequence().clearPartition(nPid);
        getReplicationStatus().clearPartition(nPid);
        }

    /**
     * Update the partitions arrived set based on the current set.
     *
     * @param nPid   the partition id to add or remove
     * @param fAdd   true to perform an add, false to perform a remove
     */
    protected void modifyPartitionsArrivedSet(int nPid, boolean fAdd)
        {
        PartitionSet partsCurrent;
        PartitionSet partsNew;

        do
            {
            partsCurrent = f_atomicPartsArriving.get();
            partsNew     = new PartitionSet(partsCurrent);

            if (fAdd)
                {
                partsNew.add(nPid);
                }
            else
                {
                partsNew.remove(nPid);
                }
            }
        while (!f_atomicPartsArriving.compareAndSet(partsCurrent, partsNew));
        }

    /**
     * Return the active participants which are targets of the given journal record.
     *
     * @param jrnlRecord  the current journal record
     *
     * @return a BitSet which represents the set of participants
     *         which will receive the journal record.
     */
    protected BitSet getActiveTargetParticipants(JournalRecord jrnlRecord)
        {
        // assign the participants from the metadata
        BitSet setTarget  = new BitSet();

        for (JournalRecordEntry entry : jrnlRecord.getEntrySet())
            {
            // combine the target participants of each entry's cache
            setTarget.or(getFederatedCacheMetadata(entry.getSourceCacheName()).getTargetParticipants());
            }

        // remove the participants which are stopped
        setTarget.andNot(f_stoppedDestinations.get());

        return setTarget;
        }

    /**
     * Return the active participants which are targets of the given cache.
     *
     * @param sCache the participating cache
     *
     * @return a BitSet which represents the set of participants
     *         which will receive the journal record.
     */
    protected BitSet getActiveTargetParticipants(String sCache)
        {
        // assign the participants from the metadata
        BitSet setTarget  = new BitSet();

        setTarget.or(getFederatedCacheMetadata(sCache).getTargetParticipants());

        // remove the participants which are stopped
        setTarget.andNot(f_stoppedDestinations.get());

        return setTarget;
        }


    protected FederatedCacheMetadata getFederatedCacheMetadata(String cacheName)
        {
        return f_backMapManager.getMetaData(cacheName);
        }


    /**
     * Ensure the {@link Origin} exists.
     *
     * @param sOrgParticipant the origin participant
     *
     * @return the {@link Origin}
     */
    public Origin ensureOrigin(String sOrgParticipant)
        {
        Origin origin = f_mapOrigin.get(sOrgParticipant);

        if (origin == null)
            {
            f_mapOrigin.put(sOrgParticipant, origin = new Origin(sOrgParticipant));

            registerOriginMBean(origin);
            }

        return origin;
        }

    /**
     * Ensure the {@link DestinationController} exists.
     *
     * @param nId the outbound participant
     *
     * @return the {@link DestinationController}
     */
    public DestinationController ensureController(final int nId)
        {
        return ensureController(Federation.getInstance().findParticipant(nId).getName());
        }

    /**
     * Ensure the {@link DestinationController} exists.
     *
     * @param sParticipant the outbound participant
     *
     * @return the {@link DestinationController}
     */
    public DestinationController ensureController(String sParticipant)
        {
        DestinationController controller = f_mapController.get(sParticipant);

        if (controller == null)
            {
            ((SegmentedConcurrentMap)f_mapController).lock(sParticipant, -1L);
            try
                {
                controller = this.f_mapController.get(sParticipant);

                if (controller == null)
                    {
                    Participant participant = Federation.getInstance().findParticipant(sParticipant);

                    if (participant == null)
                        {
                        throw new IllegalArgumentException(String.format(
                                "Participant %s is not known by this service", sParticipant));
                        }

                    f_mapController.put(sParticipant, controller = new DestinationController(this, participant));

                    registerDestinationMBean(controller);
                    controller.changeState((StateChangeCommand) f_stateChangeListener.getParticipantStateMap().get(participant.getName()));
                    }
                }
            finally
                {
                ((SegmentedConcurrentMap)f_mapController).unlock(sParticipant);
                }
            }

        return controller;
        }

    /**
     * Return the {@link FederatedCacheManager} for this service.
     */
    public FederatedCacheManager getFederatedCacheManager()
        {
        return f_serviceManager;
        }

    /**
     * Return the {@link DestinationController} for the given participant.
     */
    public DestinationController getController(String sParticipant)
        {
        return f_mapController.get(sParticipant);
        }

    /**
     * Return the set of {@link DestinationController}.
     */
    public Collection<DestinationController> getControllers()
        {
        return f_mapController.values();
        }

    /**
     * Return the {@link ConfigurableCacheFactory} for the service.
     *
     * @return the {@link ConfigurableCacheFactory} for the service
     */
    public ConfigurableCacheFactory getConfigurableCacheFactory()
        {
        return this.getCacheService().getBackingMapManager().getCacheFactory();
        }

    /**
     * Return the name of the cache service.
     *
     * @return the name of the cache service
     */
    public String getCacheServiceName()
        {
        return f_cacheComponent.getInfo().getServiceName();
        }

    /**
     * Return the {@link FederatedCacheComponent} for the service.
     *
     * @return the {@link FederatedCacheComponent} for the service
     */
    public FederatedCacheComponent getCacheService()
        {
        return this.f_cacheComponent;
        }


    /**
     * Return the {@link FederatedScheme.Manager} for the service.
     *
     * @return the {@link FederatedScheme.Manager} for the service
     */
    public FederatedScheme.Manager getBackingMapManager()
        {
        return this.f_backMapManager;
        }

    /**
     * Return the latest {@link EnvelopeSequence} for this service.
     *
     * @return the latest {@link EnvelopeSequence} for this service
     */
    public EnvelopeSequence getEnvelopeSequence()
        {
        return this.f_sequence;
        }

    /**
     * Return the {@link JournalReplicationStatus} for this service.
     *
     * @return {@link JournalReplicationStatus} for this service
     */
    public JournalReplicationStatus getReplicationStatus()
        {
        return this.f_replicationStatus;
        }

    /**
     * Return the {@link Protocol} for this service.
     *
     * @return the {@link Protocol} for this service
     */
    public Protocol getProtocol()
        {
        return this.f_protocol;
        }

    /**
     * Return the {@link MessageHandler} for this service.
     *
     * @return {@link MessageHandler} for this service
     */
    public MessageHandler getMessageHandler()
        {
        return this.f_handler;
        }

    /**
     * Return the {@link EndPointManager} for this service.
     *
     * @return {@link EndPointManager} for this service
     */
    public EndPointManager getEndPointManager()
        {
        return this.f_handler.getEndPointManager();
        }

    /**
     * Return the ack cache on the federated service.
     *
     * @return the ack cache on the federated service
     */
    public NamedCache getJournalRecordAckCache()
        {
        return getConfigurableCacheFactory().ensureCache(f_sAckCache, AckKey.class.getClassLoader());
        }

    /**
     * Return the journal cache on the federated service.
     *
     * @return the journal cache on the federated service
     */
    public NamedCache getJournalRecordCache()
        {
        return getConfigurableCacheFactory().ensureCache(f_sJournalRecordCache, JournalRecord.class.getClassLoader());
        }

    /**
     * Return the journal envelope on the federated service.
     *
     * @return the journal envelope on the federated service
     */
    public NamedCache getEnvelopeCache()
        {
        // lazily initialized; a race may initialize it twice, which is harmless
        if (m_cacheEnv == null)
            {
            m_cacheEnv  = getConfigurableCacheFactory().ensureCache(f_sEnvelopeCache, PartitionAwareLong.class.getClassLoader());
            }

        return m_cacheEnv;
        }

    /**
     * Return the ownership enabled member version Id for a specific partition.
     *
     * @param nPid  the partition to evaluate
     *
     * @return the ownership enabled member version Id for a specific partition
     */
    public long getPartitionVersionCounter(int nPid)
        {
        return f_cacheComponent.getPartitionVersionCounter(nPid);
        }

    /**
     * Reduce the pending record count and, once it reaches zero,
     * dispose of any pending backlog event.
     */
    public void decrementPendingRecordCount()
        {
        if (f_pendingRecords.decrementAndGet() == 0)
            {
            // Notify any waiting events that there is no backlog
            Disposable disposable = f_backlogEvent.getAndSet(null);

            if (disposable != null)
                {
                CacheFactory.log("Excessive backlog of incoming replication has cleared", 3);

                disposable.dispose();
                }
            }
        }

    /**
     * Return the verbose replication state.
     *
     * @return the verbose replication state
     */
    public String getVerboseState()
        {
        String sLine = System.getProperty("line.separator");

        StringBuilder builder = new StringBuilder();

        builder.append("Service Name: ")
               .append(f_cacheComponent.getServiceName())
               .append(sLine);
        builder.append("Backlogged (applying to this service): ")
               .append(f_backlogEvent.get() != null)
               .append(sLine);
        builder.append("Pending batches: ")
               .append(f_pendingRecords)
               .append(sLine);
        builder.append("Target user caches: ")
               .append(f_mapUserCache.keySet())
               .append(sLine)
               .append(sLine);

        builder.append(f_sequence.getVerboseState())
               .append(sLine)
               .append(sLine);

        builder.append(f_replicationStatus.getVerboseState())
               .append(sLine)
               .append(sLine);

        for (DestinationController controller : f_mapController.values())
            {
            builder.append(controller.getVerboseState())
                   .append(sLine);
            }

        builder.append(f_handler.getEndPointManager().getVerboseState());

        return builder.toString();
        }

    /**
     * The Partition listener for this service will ensure
     * the backing journal data structure remain in sync
     * with the current set of primary partitions.
     */
    protected class FederatedPartitionListener
            implements PartitionListener
        {
        public void onPartitionEvent(PartitionEvent evt)
            {
            int          nType   = evt.getId();
            PartitionSet parts   = evt.getPartitionSet();

            for (int nPid = parts.next(0); nPid >= 0; nPid = parts.next(nPid + 1))
                {
                switch (nType)
                    {
                    case PartitionEvent.PARTITION_LOST:
                        CacheFactory.log(String.format("partition %s|PARTITION_LOST", nPid), 7);
                        onPartitionAssigned(nPid);
                        break;

                    case PartitionEvent.PARTITION_ASSIGNED:
                        CacheFactory.log(String.format("partition %s|PARTITION_ASSIGNED", nPid), 7);
                        onPartitionAssigned(nPid);
                        break;

                    case PartitionEvent.PARTITION_TRANSMIT_ROLLBACK:
                        CacheFactory.log(String.format("partition %s|PARTITION_TRANSMIT_ROLLBACK", nPid), 7);
                        break;

                    case PartitionEvent.PARTITION_TRANSMIT_BEGIN:
                        CacheFactory.log(String.format("partition %s|PARTITION_TRANSMIT_BEGIN", nPid), 7);
                        break;

                    case PartitionEvent.PARTITION_TRANSMIT_COMMIT:
                        CacheFactory.log(String.format("partition %s|PARTITION_TRANSMIT_COMMIT", nPid), 7);
                        onPartitionDeparted(nPid);
                        break;

                    case PartitionEvent.PARTITION_RECEIVE_BEGIN:
                        CacheFactory.log(String.format("partition %s|PARTITION_RECEIVE_BEGIN", nPid), 7);
                        break;

                    case PartitionEvent.PARTITION_RECEIVE_COMMIT:
                        CacheFactory.log(String.format("partition %s|PARTITION_RECEIVE_COMMIT", nPid), 7);
                        break;

                    case PartitionEvent.PARTITION_RECOVERED:
                        CacheFactory.log(String.format("partition %s|PARTITION_RECOVERED", nPid), 7);
                        onPartitionAssigned(nPid);
                        break;
                    }
                }
            }
        }

    public class ContinuationProcessor extends AsynchronousProcessor
        {
        protected ContinuationProcessor(InvocableMap.EntryProcessor processor, int nPid, boolean fFlowCtrl,
                                        Continuation continuation, Continuation continuationFail)
            {
            super(processor, fFlowCtrl, nPid);

            assert nPid != 0;

            f_continuation     = continuation;
            f_continuationFail = continuationFail;
            }

        public void onComplete()
            {
            super.onComplete();

            if (f_continuation != null || f_continuationFail != null)
                {
                f_daemon.executeTask(new Runnable()
                    {
                    public void run()
                        {
                        if (f_continuation != null && m_eReason == null)
                            {
                            f_continuation.proceed(m_oResult);
                            }
                        else if (f_continuationFail != null && m_eReason != null)
                            {
                            f_continuationFail.proceed(m_eReason);
                            }
                        }
                    });
                }
            }

        private final Continuation f_continuation;
        private final Continuation f_continuationFail;
        }

    /**
     * This class utilizes PartitionId and participant name together
     * as a key
     */
    protected class PartitionKey
        {
        protected String    m_sParticipant;
        protected int       m_nPid;
        protected final int f_nHash;

        public PartitionKey(String sParticipant, int pid)
            {
            m_sParticipant   = sParticipant;
            m_nPid           = pid;
            f_nHash          = sParticipant.hashCode() ^ pid;
            }

        public int hashCode()
            {
            return f_nHash;
            }

        public boolean equals(Object o)
            {
            if (o instanceof PartitionKey)
                {
                PartitionKey other = (PartitionKey)o;

                return other.f_nHash == f_nHash &&
                       other.m_sParticipant.equals(m_sParticipant) &&
                       other.m_nPid == m_nPid;
                }

            return false;
            }
        }


    // ----- constant -------------------------------------------------------

    /**
     * Envelope cache name suffix.
     */
    public static final String ENVELOPE_CACHE_NAME = "Envelope";

    /**
     * Journal record cache name suffix.
     */
    public static final String JOURNAL_CACHE_NAME = "JournalRecord";

    /**
     * Journal record ack cache name.
     */
    public static final String ACK_CACHE_NAME     = "Ack";

    /**
     * Federation cache service daemon name suffix.
     */
    public static final String FEDERATED_CACHE_DAEMON_NAME = "FederatedCacheControl";

    /**
     * Garbage collection daemon name suffix.
     */
    public static final String JOURNAL_GC_DAEMON_NAME = "JournalRecordGC";


    // ----- data members ---------------------------------------------------

    /**
     * Set to true if this cluster has dataholding members.
     */
    private volatile boolean m_fStorageEnabled;

    /**
     * True if this cluster service is running.
     */
    private volatile boolean m_fRunning;

    private final Converter<String,String>             f_converter;
    private final Set<String>                          f_setInternalCaches;
    private final FederatedCacheComponent              f_cacheComponent;
    private final FederatedScheme.Manager              f_backMapManager;
    private final PartitionListener                    f_partitionListener;
    private final FederatedCacheServiceDispatcher      f_dispatcher;
    private final EnvelopeSequence                     f_sequence;
    private final JournalReplicationStatus             f_replicationStatus;
    private final JournalRecordEntryFilter             f_journalFilter;
    private final String                               f_sJournalRecordCache;
    private final String                               f_sEnvelopeCache;
    private final String                               f_sAckCache;
    private final String                               f_sLocalParticipant;
    private final UID                                  f_uid;

    /**
     * The set of destinations for the given Federated server.
     */
    private final Set<String>                               f_setDestinations   = new HashSet<String>();
    private final ParticipantStateChangeListener            f_stateChangeListener;

    private final MessageHandler                            f_handler;
    private final TaskDaemon                                f_daemon;
    private final JournalRecordGCDaemon                     f_gcDaemon;
    private final FederatedCacheManager                     f_serviceManager;
    private final AtomicReference<Disposable>               f_backlogEvent;
    private final AtomicInteger                             f_pendingRecords;
    private final AtomicReference<PartitionSet>             f_atomicPartsArriving;
    private final Protocol                                  f_protocol;
    private final Map<String, Origin>                       f_mapOrigin          = new ConcurrentHashMap<String, Origin>();
    private final Map<String, DestinationController>        f_mapController      = new SegmentedConcurrentMap();
    private final AtomicReference<BitSet>                   f_stoppedDestinations= new AtomicReference<BitSet>(new BitSet());
    private final Map<String, NamedCache>                   f_mapUserCache      = new ConcurrentHashMap<String, NamedCache>();
    private final Map<Binary, Set<String>>           f_mapJournalDestinations = new ConcurrentHashMap<Binary, Set<String>>();
    private volatile NamedCache                             m_cacheEnv;
    }
