package com.tangosol.internal.federation.service;

import com.oracle.common.base.Continuation;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.ApplyProcessor;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.service.bus.DisconnectedException;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.messaging.Message;
import com.tangosol.util.Builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Runnable} that will process a {@link ReplicateMessage}
 * locally.
 */
public class ReplicateMessageHandler
        implements Runnable
    {
    /**
     * Constructs a ReplicateMessageHandler.
     *
     * @param control      the owning {@link FederatedCacheControl}
     * @param request      the replicate request message
     * @param continuation the continuation that receives the response message
     * @param nPid        the partition id
     * @param sSrcParticipant  participant name source for the ReplicateMessage
     */
    public ReplicateMessageHandler(FederatedCacheControl control, ReplicateMessage request,
                                   Continuation<Message> continuation, int nPid, String sSrcParticipant)
        {
        f_control            = control;
        f_request            = request;
        f_continuation       = continuation;
        f_nPid               = nPid;
        f_sSrcParticipant    = sSrcParticipant;
        f_errorHandler       = new ErrorHandler();
        f_responseHandler    = new ResponseHandler();
        f_observer           = new ReplicationObserver();
        f_initiator          = new ReplicationInitiator();
        m_cProcessors        = request.getRecordCount();
        }

    // ----- Runnable interface ---------------------------------------------

    /**
     * Executes the ReplicationInitiator and updates the request
     * statistics of the source participant.
     */
    @Override
    public void run()
        {
        f_initiator.proceed(null);

        f_control.ensureOrigin(f_sSrcParticipant).updateStatsOnRequest(f_request);
        }

    /**
     * Creates a ReplicateAckMessage for the request being processed.
     *
     * @return the response message
     */
    protected ReplicateAckMessage instantiateReplicateResponse()
        {
        ReplicateMessage request  = f_request;
        ReplicateAckMessage response = (ReplicateAckMessage) f_control.getEndPointManager()
                .getMessageFactory(request.getEndPoint())
                .createMessage(ReplicateAckMessage.TYPE_ID);
        response.applyReplicateRequest(request);

        return response;
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString()
        {
        return "ReplicateMessageHandler{" +
                "request=" + f_request +
                '}';
        }

    // ----- inner class : ErrorHandler -------------------------------------

    /**
     * An ErrorHandler is a Continuation that is used to send an
     * exception message response via the message continuation.
     */
    protected class ErrorHandler
            implements Continuation<Throwable>
        {
        // ----- Continuation methods ---------------------------------------

        @Override
        public void proceed(Throwable t)
            {
            if (t instanceof DisconnectedException)
                {
                CacheFactory.log("EndPoint source for ReplicateMessage was disconnected; " +
                        "discarding ReplicateAckMessage", 7);

                f_continuation.proceed(null);
                f_control.decrementPendingRecordCount();
                return;
                }

            try
                {
                if (!m_fResponseSent)
                    {
                    CacheFactory.log(String.format("partition %d|Exception %s caught while processing request %s",
                            f_nPid, t, f_request));
                    CacheFactory.log(t);

                    // send a response message with the exception
                    ReplicateAckMessage response = instantiateReplicateResponse();
                    response.setError(t);
                    f_continuation.proceed(response);
                    m_fResponseSent = true;
                    }
                else
                    {
                    if (JournalTrace.isEnabled())
                        {
                        JournalTrace.trace(JournalTrace.Event.RESPONSE_ALREADY_SENT, f_nPid,
                                f_sSrcParticipant, new Builder<String>()
                            {
                            @Override
                            public String realize()
                                {
                                return f_request.toString();
                                }
                            });
                        }
                    }
                }
            catch (DisconnectedException e)
                {
                CacheFactory.log("EndPoint source for ReplicateMessage was disconnected; " +
                        "discarding ReplicateAckMessage", 7);

                f_continuation.proceed(null);
                return;
                }
            catch (Exception e)
                {
                CacheFactory.log(e);
                f_continuation.proceed(null);
                return;
                }
            finally
                {
                f_control.decrementPendingRecordCount();
                }
            }
        }

    // ----- inner class : ResponseHandler ----------------------------------

    /**
     * A ResponseHandler is a Continuation that is used to send a
     * response message with the specified result.
     */
    protected class ResponseHandler
            implements Continuation<ApplyProcessor.Result>
        {
        // ----- Continuation methods ---------------------------------------

        @Override
        public void proceed(ApplyProcessor.Result result)
            {
            try
                {
                if (!m_fResponseSent)
                    {
                    final ReplicateAckMessage response = instantiateReplicateResponse();

                    response.setAction(result.getAction());
                    response.setLastAck(result.getLastAck());
                    f_continuation.proceed(response);

                    m_fResponseSent = true;
                    JournalTrace.trace(JournalTrace.Event.REPLICATE_RESPONSE_SENT,
                            f_nPid, f_sSrcParticipant, new Builder<String>()
                        {
                        @Override
                        public String realize()
                            {
                            return response.toString();
                            }
                        });

                    f_control.ensureOrigin(f_sSrcParticipant).updateStatsOnResponse(response);
                    }
                else
                    {
                    if (JournalTrace.isEnabled())
                        {
                        JournalTrace.trace(JournalTrace.Event.RESPONSE_ALREADY_SENT, f_nPid,
                            f_sSrcParticipant, new Builder<String>()
                        {
                        @Override
                        public String realize()
                            {
                            return f_request.toString();
                            }
                        });
                        }
                    }
                f_control.decrementPendingRecordCount();
                }
            catch (Exception e)
                {
                // the error handler reduces the pending record count
                f_errorHandler.proceed(e);
                }
            }
        }

    // ----- inner class : ReplicationObserver ------------------------------

    /**
     * A ReplicationObserver is a Continuation that is used as an observer to
     * handle the results from applying a replication request.
     */
    protected class ReplicationObserver
            implements Continuation<Map>
        {
        // ----- Continuation methods ---------------------------------------

        @Override
        public void proceed(Map mapResult)
            {
            try
                {
                // gather the results
                List<ApplyProcessor.Result> listResults = m_listResults;
                Collection<ApplyProcessor.Result> colResults = mapResult.values();

                for (ApplyProcessor.Result result : colResults)
                    {
                    listResults.add(result);
                    }

                if (++m_cCompleted == m_cProcessors)
                    {
                    // the processing is complete; build the response
                    ApplyProcessor.Result finalResult = null;
                    for (ApplyProcessor.Result result : listResults)
                        {
                        if (finalResult == null)
                            {
                            finalResult = result;
                            }
                        else if (finalResult.getAction() == ReplicateAckMessage.Action.ACCEPTED)
                            {
                            ReplicateAckMessage.Action action = result.getAction();

                            if (action == ReplicateAckMessage.Action.ACCEPTED)
                                {
                                long lFinal  = finalResult.getLastAck();
                                long lResult = result.getLastAck();

                                // take the highest lastAcknowledge
                                finalResult = lFinal > lResult ? finalResult : result;
                                }
                            else
                                {
                                // a result other than ACCEPTED takes precedence
                                finalResult = result;
                                break;
                                }
                            }
                        }

                    // pass the final result to the ResponseHandler...
                    f_responseHandler.proceed(finalResult);
                    }
                }
            catch (Exception e)
                {
                f_errorHandler.proceed(e);
                }
            }

        // ----- data members ------------------------------------------------

        /**
         * The number of results that have been processed.
         */
        protected int m_cCompleted;

        /**
         * The accumulated Results stored in a List.
         */
        protected List<ApplyProcessor.Result> m_listResults = new ArrayList<>();
        }

    // ----- inner class : ReplicationInitiator -----------------------------

    protected class ReplicationInitiator
            implements Continuation<Void>
        {
        @Override
        public void proceed(Void aVoid)
            {
            // check for storage-enabled nodes before processing the request
            if (!f_control.hasStorageEnabledMembers())
                {
                // reply with retry which will cause the sender to try again later
                CacheFactory.log(String.format("partition %d|Sending Retry response to %s. No storage-enabled node available yet.", f_nPid, f_sSrcParticipant), 7);

                ApplyProcessor.Result result = new ApplyProcessor.Result();
                result.setAction(ReplicateAckMessage.Action.RETRY);
                result.setLastAck(f_request.getFirst().getLong());
                f_responseHandler.proceed(result);

                return;
                }

            // aggregate the records using the records-per-partition map
            // and process each aggregation...
            BackingMapManagerContext ctx = f_control.getBackingMapManager().getContext();
            Set<String>              setCache = new HashSet<>(); // set of cache names referenced in a set of entries

            for (Map.Entry<PartitionAwareLong, JournalRecord> recordEntry : f_request.getRecords())
                {
                // organize the entries by AckKey aggregating the entries
                // so only one publish operation is sent for each ApplyProcessor
                Map<AckKey, Set<JournalRecordEntry>> mapRecords = new HashMap<>();

                for (JournalRecordEntry entry : recordEntry.getValue().getEntrySet())
                    {
                    // Aggregate JournalRecordEntries by pid of the entry's key
                    int nPidTarget = ctx.getKeyPartition(entry.getBinaryKey());

                    AckKey keyAck = new AckKey(recordEntry.getKey().getPartitionId(), f_sSrcParticipant, nPidTarget);
                    Set<JournalRecordEntry> setRecordEntry = mapRecords.get(keyAck);

                    if (setRecordEntry == null)
                        {
                        mapRecords.put(keyAck, setRecordEntry = new HashSet<>());
                        }

                    setRecordEntry.add(entry);

                    String sCache = entry.getDestCacheName();
                    if (!setCache.contains(sCache))
                        {
                        setCache.add(sCache);
                        }
                    }

                for (String sCache : setCache)
                    {
                    f_control.ensureUserCache(sCache);
                    }

                // one result is expected per ApplyProcessor, not per record
                m_cProcessors += mapRecords.size() - 1;

                CacheFactory.log(String.format("partition %d|Launching %d ApplyProcessor(s) for record id %s", recordEntry.getKey().getPartitionId(), mapRecords.size(), recordEntry.getKey().getLong()), 7);

                // invoke each aggregated set of entries
                for (Map.Entry<AckKey, Set<JournalRecordEntry>> entry : mapRecords.entrySet())
                    {
                    // send the entries to the journal record ApplyProcessor
                    // for processing; use an ApplyProcessor for each JournalRecord
                    f_control.getJournalRecordAckCache().invoke(
                            entry.getKey(),
                            f_control.instantiateProcessor(
                                    new ApplyProcessor(recordEntry.getKey(),
                                                       new JournalRecord(entry.getValue()),
                                                       f_sSrcParticipant,
                                                       f_request.getPartitionStreamId()),
                                    f_nPid, true, f_observer, f_errorHandler));
                    }
                }
            }
        }

    // ----- data members ---------------------------------------------------

    /**
     * The owning FederatedCacheControl.
     */
    private final FederatedCacheControl f_control;

    /**
     * The ReplicateMessage being processed.
     */
    private final ReplicateMessage f_request;

    /**
     * The message continuation.
     */
    private final Continuation f_continuation;

    /**
     * The participant name for the source of the ReplicateMessage.
     */
    private final String f_sSrcParticipant;

    /**
     * The partition id.
     */
    private final int f_nPid;

    /**
     * The error {@link Continuation}.
     */
    private final Continuation<Throwable> f_errorHandler;

    /**
     * The response {@link Continuation}.
     */
    private final Continuation<ApplyProcessor.Result> f_responseHandler;

    /**
     * The observer {@link Continuation} which is notified when
     * processing is complete.
     */
    private final Continuation f_observer;

    /**
     * The {@link ReplicationInitiator}
     */
    private final Continuation<Void> f_initiator;

    /**
     * The number of ApplyProcessor results that complete the request.
     */
    private volatile int m_cProcessors;

    /**
     * Flag indicating whether the response has already been sent.
     */
    private volatile boolean m_fResponseSent;
    }
