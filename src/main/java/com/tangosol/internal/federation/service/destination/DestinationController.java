package com.tangosol.internal.federation.service.destination;

import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.bus.DisconnectedException;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.internal.federation.util.StreamingPercentiles;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.management.Registry;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.fsm.AnnotationDrivenModel;
import com.tangosol.util.fsm.Event;
import com.tangosol.util.fsm.ExecutionContext;
import com.tangosol.util.fsm.FiniteStateMachine;
import com.tangosol.util.fsm.Instruction;
import com.tangosol.util.fsm.NonBlockingFiniteStateMachine;
import com.tangosol.util.fsm.annotations.OnEnterState;
import com.tangosol.util.fsm.annotations.OnExitState;
import com.tangosol.util.fsm.annotations.Transition;
import com.tangosol.util.fsm.annotations.Transitions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Notification;

/**
 * A {@code DestinationController} controls the operation of observing a journal
 * and pushing records written into that journal to a Participant.
 *
 */
public class DestinationController
    {
    /**
     * Construct DestinationController object.
     *
     * @param control      the FederatedCacheControl owning this
     * @param participant  the Participant for which this DestinationController will send records
     */
    public DestinationController(FederatedCacheControl control, Participant participant)
        {
        f_control            = control;
        f_repStatus          = control.getReplicationStatus();
        f_destination        = new Destination();
        f_participant        = participant;
        f_nMaxBandwidth      = f_participant.getMaxBandwidth();
        f_bandwidthControl   = new BandwidthControl(f_nMaxBandwidth);
        f_cSendTimeoutMillis = participant.getSendTimeoutMillis();

        f_sender = new DestinationSender(new DestinationSender.DefaultDependencies()
            .setControl(control)
            .setParticipant(participant.getName())
            .setBatchSize(participant.getBatchEntryCount())
            .setSendTimeoutMillis(f_cSendTimeoutMillis)
            .setBandwidthControl(f_bandwidthControl)
            );

        f_atomicPartsPending.set(control.instantiatePartitionSet());

        final String sDaemon = String.format("%s:Sender[%s]", control.getCacheServiceName(), participant.getName());

        f_executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
            {
            public Thread newThread(Runnable r)
                {
                Thread t = new Thread(new ThreadGroup(sDaemon), r, sDaemon);

                t.setDaemon(true);

                return t;
                }
            });

        f_fsm = new NonBlockingFiniteStateMachine<>("DestinationController", new AnnotationDrivenModel<>(State.class, new Model()), State.INITIAL, f_executor, false);

        f_fsm.start();
        }

    /**
     * Called to notify the FSM that the participant has been disconnected.
     */
    public void onEndpointDisconnected()
        {
        CacheFactory.log("onEndpointDisconnected", 9);

        onBacklogNormal();
        resetPending();

        // don't reconnect to paused, stopped and errored destinations
        if (!requiresManualIntervention())
            {
            f_fsm.process(CONNECTING_TRANSITION);
            }
        }

    /**
     * Called to notify the FSM that the participant is experiencing backlog.
     */
    public void onBacklogExcessive()
        {
        f_fsm.process(BACKLOG_EXCESSIVE_TRANSITION);
        }

    /**
     * Called to notify the FSM that the participant is not experiencing backlog.
     */
    public void onBacklogNormal()
        {
        f_fsm.process(BACKLOG_NORMAL_TRANSITION);
        }

    /**
     * Called to notify the FSM a fault occurred while processing an event.
     *
     * @param sDesc  error details
     */
    public void onError(String sDesc)
        {
        setErrorDescription(sDesc);
        f_fsm.process(ERROR_TRANSITION);
        }

    /**
     * Stop the associated FSM and thus stop further replication.
     */
    public void shutdown()
        {
        f_executor.shutdownNow();
        f_fsm.stop();
        }

    /**
     * Process the next send.
     */
    public void send()
        {
        final Event<State> event =
            new NonBlockingFiniteStateMachine.CoalescedEvent<>(SENDING_TRANSITION, NonBlockingFiniteStateMachine.CoalescedEvent.Process.MOST_RECENT, this);

        f_fsm.process(event);
        }

    /**
     * Register with the sender that the specified partitions require delivery.
     *
     * @param parts  partitions to be sent
     */
    public void notifyPending(PartitionSet parts)
        {
        JournalTrace.trace(JournalTrace.Event.NOTIFY_PENDING, parts, f_destination.getName(), null);

        addPending(parts);
        send();
        }

    /**
     * Register the partition as not requiring resends.
     *
     * @param nPid  the partition id to remove from pending status
     */
    public void removePending(int nPid)
        {
        if (f_atomicPartsPending.get() == null)
            {
            // participant in a state where it used to have a pending set and then that was cleared;
            // wait for something to presumably re-add it
            return;
            }

        PartitionSet partsCurrent;
        PartitionSet partsNew;

        do
            {
            partsCurrent = f_atomicPartsPending.get();
            partsNew = new PartitionSet(partsCurrent);

            partsNew.remove(nPid);
            }
        while (!f_atomicPartsPending.compareAndSet(partsCurrent, partsNew));

        JournalTrace.trace(JournalTrace.Event.REMOVE_PENDING, nPid, getParticipant().getName(), null);
        }

    /**
     * Register a set of partitions as requiring resends.
     *
     * @param parts  partitions which require resend
     */
    public void addPending(PartitionSet parts)
        {
        PartitionSet partsCurrent;
        PartitionSet partsNew;

        do
            {
            partsCurrent = f_atomicPartsPending.get();

            if (partsCurrent == null)
                {
                partsNew = new PartitionSet(parts);
                }
            else
                {
                if (partsCurrent.contains(parts))
                    {
                    return;
                    }

                partsNew = new PartitionSet(partsCurrent);
                partsNew.add(parts);
                }
            }
        while (!f_atomicPartsPending.compareAndSet(partsCurrent, partsNew));

        JournalTrace.trace(JournalTrace.Event.PENDING_PARTITIONS, partsNew, getParticipant().getName(), null);
        }

    /**
     * Clear all pending sends for this destination.
     */
    public void clear()
        {
        f_repStatus.clearParticipant(getParticipant().getName());

        PartitionSet partsExisting = f_atomicPartsPending.get();

        if (partsExisting != null)
            {
            PartitionSet partsCleared;

            do
                {
                partsExisting = f_atomicPartsPending.get();
                assert partsExisting != null;

                partsCleared = new PartitionSet(partsExisting.getPartitionCount());
                }
            while (!f_atomicPartsPending.compareAndSet(partsExisting, partsCleared));
            }
        }

    /**
     * Does this {@code DestinationController} require manual intervention to continue.
     *
     * @return <tt>true</tt> if manual intervention is required
     */
    public boolean requiresManualIntervention()
        {
        State state = f_fsm.getState();

        return state == State.PAUSED || state == State.STOPPED || state == State.ERROR;
        }

    /**
     * Post a notification that this {@code DestinationController} has been moved to an error state.
     */
    protected void emitErrorStateNotification()
        {
        Registry registry = getFederatedCacheControl().getCacheService().getCluster().getManagement();

        if (registry != null)
            {
            String       sName = registry.ensureGlobalName(String.format("type=Federation,service=%s,subType=Destination,name=%s",
                                                                         getFederatedCacheControl().getCacheServiceName(),
                                                                         getParticipant().getName()));
            Notification note  = new Notification(NOTIFY_ERROR_STATE,
                                                  getParticipant().getName(),
                                                  0,
                                                  "This DestinationController has entered the Error state.");

            registry.getNotificationManager().trigger(sName, note);
            }
        }

    /**
     * Change the state.
     *
     * @param cmd  state change command control
     */
    public void changeState(StateChangeCommand cmd)
        {
        StateChangeCommand.Action action = cmd.getAction();

        CacheFactory.log(String.format("Execute action '%s' on participant %s", action.name(), f_participant.getName()));

        switch (action)
            {
            case START:
                {
                getDestination().start();
                break;
                }

            case STOP:
                {
                getDestination().stop();
                break;
                }

            case PAUSE:
                {
                getDestination().pause();
                break;
                }

            case FAIL:
                {
                onError(cmd.getReason());
                break;
                }

            default:
                CacheFactory.log(String.format("Cannot execute action '%s' on participant %s", action.name(), f_participant.getName()));
                break;
            }
        }

    /**
     * Transmit any pending records through the {@code DestinationSender}.
     *
     * @return <tt>true</tt> if there are no pending partitions or records to send; <tt>false</tt> otherwise
     */
    protected boolean sendPendingPartitions()
        {
        final AtomicReference<PartitionSet> atomicSetPending = f_atomicPartsPending;

        PartitionSet partsPending;

        do
            {
            partsPending = atomicSetPending.get();
            assert partsPending != null;
            }
        while (!atomicSetPending.compareAndSet(partsPending, f_control.instantiatePartitionSet()));

        try
            {
            DestinationSender.Result result = f_sender.send(partsPending);

            partsPending = result.getPendingSet();

            return partsPending.isEmpty() && result.getSentRecordCount() == 0;
            }
        finally
            {
            // the current send operation didn't complete; reassert the pending state
            if (!partsPending.isEmpty())
                {
                PartitionSet partsCurrent;
                PartitionSet partsResend;

                do
                    {
                    partsCurrent = atomicSetPending.get();
                    partsResend = new PartitionSet(partsCurrent);
                    partsResend.add(partsPending);
                    }
                while (!atomicSetPending.compareAndSet(partsCurrent, partsResend));
                }
            }
        }

    /**
     * Reset all pending state (excepting errors) so that it matches what the Participant is known to
     * have received.
     */
    protected void resetPending()
        {
        addPending(f_repStatus.resetParticipantToLastAck(getParticipant().getName()));
        }

    /**
     * Reset the replication status of the {@code Participant} to the last committed value.
     */
    protected void resetToLastIssued()
        {
        f_repStatus.resetParticipantToLastCommitted(getParticipant().getName());
        }

    /**
     * Return the destination of this {@code DestinationController}.
     *
     * @return the destination of this {@code DestinationController}
     */
    public Destination getDestination()
        {
        return f_destination;
        }

    /**
     * Return the Participant being serviced by this {@code DestinationController}.
     *
     * @return the {@link Participant} being serviced by this {@code DestinationController}
     */
    public Participant getParticipant()
        {
        return f_participant;
        }

    /**
     * Return the {@link FederatedCacheControl} that owns this {@code DestinationController}.
     *
     * @return the {@link FederatedCacheControl} that owns this {@code DestinationController}
     */
    public FederatedCacheControl getFederatedCacheControl()
        {
        return f_control;
        }

    /**
     * Return the interval in millis between replications.
     *
     * @return the interval in millis between replications
     */
    public long getSendIntervalMillis()
        {
        return f_participant.getSendIntervalMillis();
        }

    /**
     * Set the interval in millis between replications.
     *
     * @param cMillis  the interval in millis between replications
     */
    public void setSendIntervalMillis(long cMillis)
        {
        f_participant.setSendIntervalMillis(cMillis);
        }


    /**
     * Set the error description string identifying an exception causing the
     * state of {@code this} listener to become faulted.
     *
     * @param sDesc  the error description
     */
    protected void setErrorDescription(String sDesc)
        {
        m_sErrorDesc = sDesc;
        }

    /**
     * Set the error description string identifying an exception causing the
     * state of {@code this} listener to become faulted.
     *
     * @param t  the error throwable
     */
    protected void setErrorDescription(Throwable t)
        {
        m_sErrorDesc = t.toString();
        }

    /**
     * Set the error description string identifying an exception causing the
     * state of {@code this} listener to become faulted.
     *
     * @param sDesc  the description to prepend to the error
     * @param t      the error throwable
     */
    protected void setErrorDescription(String sDesc, Throwable t)
        {
        m_sErrorDesc = sDesc + ": " + t.toString();
        }

    /**
     * Clear any previous exceptional status.
     */
    protected void clearErrorDescription()
        {
        m_sErrorDesc = null;
        }

    /**
     * Return the {@link BandwidthControl} in use.
     *
     * @return the BandwidthControl in use
     */
    public BandwidthControl getBandwidthControl()
        {
        return f_bandwidthControl;
        }

    /**
     * Return <tt>true</tt> if this controller has entered the stopped state.
     *
     * @return <tt>true</tt> if this controller has entered the stopped state
     */
    public boolean isStopped()
        {
        return f_fsm.getState() == State.STOPPED;
        }

    /**
     * Return <tt>true</tt> if this controller has entered the error state.
     *
     * @return <tt>true</tt> if this controller has entered the error state
     */
    public boolean isFailed()
        {
        return f_fsm.getState() == State.ERROR;
        }

    /**
     * Increment the count of total message send attempts.
     */
    public void incrementMsgsSentCount()
        {
        m_cTotalMsgsSent++;
        }

    /**
     * Increment the count of total messages ack'd.
     */
    public void incrementMsgsAckedCount()
        {
        m_cTotalMsgsAcked++;
        }

    /**
     * Increment the count of total partition entries sent.
     *
     * @param cEntries  the count of entries sent to the Participant
     */
    public void incrementEntriesSentCount(long cEntries)
        {
        m_cTotalEntriesSent += cEntries;
        }

    /**
     * Increment the count of total journal records sent.
     *
     * @param cJRecords  the count of Journal records sent to the Participant
     */
    public void incrementJRecordsSentCount(long cJRecords)
        {
        m_cTotalJRecordsSent += cJRecords;
        }

    /**
     * Increment the count of bytes sent.
     *
     * @param cBytes  the count of bytes sent to the Participant
     */
    public void incrementBytesSentCount(long cBytes)
        {
        m_cTotalBytesSent += cBytes;
        }

    /**
     * Increment the round-trip time for a network request/response.
     *
     * @param cMillis  the round-trip time in millis
     */
    public void incrementRoundTripMillisCount(long cMillis)
        {
        f_percentNetworkRoundTripTime.incrementCount(cMillis);
        }

    /**
     * Increment the backlog delay metric.
     *
     * @param cMillis  how long records waited in Journal before being sent
     */
    public void incrementPendingMillisCount(long cMillis)
        {
        f_percentBacklogDelayTime.incrementCount(cMillis);
        }

    /**
     * Record the amount of time taken to apply a set of operations.
     *
     * @param cMillis  the count of millis taken
     */
    public void incrementJRecordsApplyMillisCount(long cMillis)
        {
        f_percentApplyTime.incrementCount(cMillis);
        }

    /**
     * Set the current bandwidth utilization.
     *
     * @param cBytesPerSecs  the current bandwidth utilization in bytes per second
     */
    public void setCurrentBandwidth(long cBytesPerSecs)
        {
        m_cCurrentBandwidth = cBytesPerSecs;
        }

    /**
     * Increment the number of messages transmitted in the last second.
     */
    public void incrementMsgsSentSecs()
        {
        m_cMsgsSentSecs++;
        }

    /**
     * Increment the number of bytes transmitted in the last second.
     *
     * @param cBytes  the number of bytes transmitted in the last second
     */
    public void incrementBytesSentSecs(long cBytes)
        {
        m_cBytesSentSecs += cBytes;
        }

    /**
     * Reset the number of bytes and messages sent in the last second.
     */
    public void resetPerSecondCount()
        {
        m_cMsgsSentSecs  = 0L;
        m_cBytesSentSecs = 0L;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * Return a String representation of the controller.
     *
     * @return a String representation of the controller
     */
    public String toString()
        {
        return "DestinationController{participant=" + f_participant + ", FSM=" + f_fsm + '}';
        }

    /**
     * Dump some state information about this controller.
     *
     * @return a dump of the state of this controller
     */
    public String getVerboseState()
        {
        final String       sLine    = System.getProperty("line.separator");
        final StringBuilder builder = new StringBuilder();

        builder.append("Destination Controller")
                .append(sLine)
                .append("----------------------")
                .append(sLine);
        builder.append("Participant: ")
                .append(f_participant.getName())
                .append(sLine);
        builder.append("Pending partition set: ")
                .append(f_atomicPartsPending.get())
                .append(sLine);
        builder.append("FSM state: ")
                .append(f_fsm.getState())
                .append(sLine);
        builder.append("Error description: ")
                .append(m_sErrorDesc)
                .append(sLine);
        builder.append("Last sent: ")
                .append(m_ldtLastSend)
                .append(sLine);

        return builder.toString();
        }

    // ----- helper classes -------------------------------------------------

    /**
     * Manages bandwidth utilization during a 1 second interval.
     */
    public class BandwidthControl
        {
        /**
         * Construct a BandwidthControl.
         *
         * @param cMaxBandwidth  the maximum number of bytes per second utilize for this interval
         */
        public BandwidthControl(long cMaxBandwidth)
            {
            if (cMaxBandwidth < 0)
                {
                m_fMaxBandwidthDisable = true;
                }
            m_cMaxBandwidth      = cMaxBandwidth;
            }

        /**
         * Has the maximum utilization for the current interval been reached.
         *
         * @return <tt>true</tt> if the maximum utilization has been reached
         */
        public boolean isMaxBandwidthExceeded()
            {
            if (isCurrentIntervalOver())
                {
                setCurrentBandwidth(m_cCurrentUtilizedBandwidth);
                reset();
                resetPerSecondCount();
                }

            if (m_fMaxBandwidthDisable)
                {
                return false;
                }
            if (m_cCurrentUtilizedBandwidth > m_cMaxBandwidth)
                {
                m_fIsYielding = true;
                return true;
                }
            return false;
            }

        /**
         * Has the current interval duration ended.
         *
         * @return <tt>true</tt> if the current interval is over
         */
        public boolean isCurrentIntervalOver()
            {
            return Base.getSafeTimeMillis() - m_ldtCurrentStartTime >= 1000L;
            }

        /**
         * Is the sender yielding for the rest of the current interval; if so, the
         * remaining time of the interval is set as the yield time.
         *
         * @return <tt>true</tt> if the sender is yielding
         */
        public boolean isYielding()
            {
            if (!m_fMaxBandwidthDisable && m_fIsYielding)
                {
                m_cYieldMillis = Math.max(0L, 1000L - (Base.getSafeTimeMillis() - m_ldtCurrentStartTime));
                return true;
                }
            return false;
            }

        /**
         * Reset interval values.
         */
        public void reset()
            {
            m_ldtCurrentStartTime      = Base.getSafeTimeMillis();
            m_cCurrentUtilizedBandwidth = 0L;
            m_fIsYielding              = false;
            }

        /**
         * Increment the total amount of utilized bytes for this interval.
         *
         * @param cBytes  the number of bytes utilized.
         */
        public void incrementCurrentUtilizedBandwidth(long cBytes)
            {
            m_cCurrentUtilizedBandwidth += cBytes;
            }

        // ----- data members -----------------------------------------

        private long m_cMaxBandwidth;
        private long m_ldtCurrentStartTime       = 0L;
        private long m_cCurrentUtilizedBandwidth = 0L;
        private boolean m_fIsYielding            = false;
        private boolean m_fMaxBandwidthDisable   = false;
        }

    /**
     * Implement the external management interface for the {@link DestinationController} and expose
     * statistics about its operation.
     */
    public class Destination implements DestinationMBean
        {
        /**
         * Start this Destination.
         */
        public void start()
            {
            f_fsm.process(CONNECTING_TRANSITION);
            }

        /**
         * Pause this Destination.
         */
        public void pause()
            {
            f_fsm.process(PAUSED_TRANSITION);
            }

        /**
         * Stop this Destination.
         */
        public void stop()
            {
            f_fsm.process(STOPPED_TRANSITION);
            }

        @Override
        public void resetStatistics()
            {
            m_cTotalMsgsSent    = 0L;
            m_cTotalMsgsAcked   = 0L;
            m_cTotalEntriesSent = 0L;
            m_cTotalJRecordsSent  = 0L;
            m_cTotalBytesSent   = 0L;
            m_cCurrentBandwidth = 0L;

            resetPerSecondCount();
            resetPercentiles();
            }

        /**
         * Reset the percentile statistics.
         */
        public void resetPercentiles()
            {
            f_percentApplyTime.reset();
            f_percentBacklogDelayTime.reset();
            f_percentNetworkRoundTripTime.reset();
            }

        @Override
        public String getName()
            {
            return "Destination for " + f_control.getCacheServiceName() + ", " + f_participant.getName();
            }

        @Override
        public long getSendTimeoutMillis()
            {
            return f_participant.getSendTimeoutMillis();
            }

        @Override
        public String getGeoIp()
            {
            return f_participant.getGeoIp();
            }

        @Override
        public String getState()
            {
            return f_fsm.getState().name();
            }

        @Override
        public int getStatus()
            {
            String sState = getState();

            if (sState.equals(STATE_BACKLOG_EXCESSIVE))
                {
                return STATUS_WARNING;
                }
            else if (sState.equals(STATE_ERROR))
                {
                return STATUS_ERROR;
                }
            else
                {
                return STATUS_OK;
                }
            }

        @Override
        public String getErrorDescription()
            {
            return m_sErrorDesc;
            }

        @Override
        public long getMsgApplyTimePercentileMillis()
            {
            return f_percentApplyTime.getPercentileUpperbound(90);
            }

        @Override
        public long getRecordBacklogDelayTimePercentileMillis()
            {
            return f_percentBacklogDelayTime.getPercentileUpperbound(90);
            }

        @Override
        public long getMsgNetworkRoundTripTimePercentileMillis()
            {
            return f_percentNetworkRoundTripTime.getPercentileUpperbound(90);
            }

        @Override
        public long getBytesSentSecs()
            {
            return m_cBytesSentSecs;
            }

        @Override
        public long getMsgsSentSecs()
            {
            return m_cMsgsSentSecs;
            }

        @Override
        public double getCurrentBandwidth()
            {
            return (m_cCurrentBandwidth * 8) / 1e6;
            }

        @Override
        public long getMaxBandwidth()
            {
            return (f_nMaxBandwidth * 8) / 1000000;
            }

        @Override
        public long getTotalBytesSent()
            {
            return m_cTotalBytesSent;
            }

        @Override
        public long getTotalEntriesSent()
            {
            return m_cTotalEntriesSent;
            }

        @Override
        public long getTotalRecordsSent()
            {
            return m_cTotalJRecordsSent;
            }

        @Override
        public long getTotalMsgSent()
            {
            return m_cTotalMsgsSent;
            }

        @Override
        public long getTotalMsgUnacked()
            {
            return m_cTotalMsgsSent - m_cTotalMsgsAcked;
            }
        }

    /**
     * The FSM for the {@link DestinationController}.
     */
    @Transitions(value = {
            // 1
            @Transition(fromStates = { STATE_INITIAL, STATE_CONNECT_WAIT, STATE_PAUSED, STATE_STOPPED, STATE_ERROR, STATE_SENDING, STATE_YIELDING, STATE_IDLE, STATE_BACKLOG_NORMAL },
                        toState = STATE_CONNECTING),
            // 2
            @Transition(fromStates = {STATE_CONNECTING},
                        toState = STATE_CONNECT_WAIT),
            // 3
            @Transition(fromStates = {STATE_CONNECTING, STATE_READY, STATE_YIELDING, STATE_IDLE},
                        toState = STATE_READY),
            // 4
            @Transition(fromStates = {STATE_IDLE, STATE_READY},
                        toState = STATE_SENDING),
            // 5
            @Transition(fromStates = {STATE_SENDING},
                        toState = STATE_YIELDING),
            // 6
            @Transition(fromStates = {STATE_SENDING},
                        toState = STATE_IDLE),
            // 7
            @Transition(fromStates = {STATE_INITIAL, STATE_CONNECT_WAIT, STATE_IDLE, STATE_CONNECTING, STATE_READY, STATE_SENDING, STATE_PAUSED, STATE_STOPPED, STATE_YIELDING, STATE_ERROR, STATE_BACKLOG_EXCESSIVE},
                        toState = STATE_STOPPED),
            // 8
            @Transition(fromStates = {STATE_INITIAL, STATE_CONNECT_WAIT, STATE_IDLE, STATE_CONNECTING, STATE_READY, STATE_SENDING, STATE_STOPPED, STATE_YIELDING, STATE_PAUSED, STATE_ERROR},
                        toState = STATE_PAUSED),
            // 9
            @Transition(fromStates = {STATE_INITIAL, STATE_CONNECT_WAIT, STATE_IDLE, STATE_CONNECTING, STATE_READY, STATE_SENDING, STATE_YIELDING, STATE_PAUSED, STATE_ERROR},
                        toState = STATE_ERROR),
            // 10
            @Transition(fromStates = {STATE_IDLE, STATE_CONNECTING, STATE_READY, STATE_SENDING, STATE_YIELDING, STATE_PAUSED},
                        toState = STATE_BACKLOG_EXCESSIVE),
            // 11
            @Transition(fromStates = {STATE_BACKLOG_EXCESSIVE},
                        toState = STATE_BACKLOG_NORMAL),
            // 12
            @Transition(fromStates = {STATE_BACKLOG_NORMAL},
                        toState = STATE_READY)
    })
    public class Model
        {
        // ----- state entry methods --------------------------------------

        /**
         * The initial state.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return no transition
         */
        @OnEnterState(value = STATE_INITIAL)
        public Instruction enterInitial(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            return Instruction.NOTHING;
            }

        /**
         * The state in which we try to acquire a connection.
         *
         * @param prevState the state the machine is coming from.
         * @param newState  the state the machine is going to.
         * @param event     the event that triggered the transition
         * @param context   a context supplied for listeners
         *
         * @return the next instruction, i.e. an error, a connect wait or a ready transition
         */
        @OnEnterState(value = STATE_CONNECTING)
        public Instruction enterConnecting(State prevState, State newState, Event<State> event, ExecutionContext context)
            {
            final int    cMax            = 100;
            final String sLogFmt        = "Exception connecting to %s: %s; retrying in %dms (attempt %d out of %d)";
            final String sParticipant   = getParticipant().getName();

            try
                {
                ++m_cConnectAttempts;

                connect();

                clearErrorDescription();

                m_cConnectMillis  = 0L;
                m_cConnectAttempts = 0;
                }
            catch (Exception e)
                {
                if (m_cConnectAttempts == cMax)
                    {
                    setErrorDescription(e);
                    m_cConnectAttempts = 0; // a restart by hand gets its own attempts

                    return ERROR_TRANSITION;
                    }
                else
                    {
                    m_cConnectMillis = Math.min(m_cConnectAttempts * m_cConnectAttempts * 10, 60000);

                    CacheFactory.log(String.format(sLogFmt,
                                                   sParticipant,
                                                   JournalTrace.isEnabled() ? Base.printStackTrace(e) : e,
                                                   m_cConnectMillis,
                                                   m_cConnectAttempts,
                                                   cMax),
                                     1);

                    setErrorDescription(e);

                    return CONNECT_WAIT_TRANSITION;
                    }
                }

            if (prevState == State.SENDING)
                {
                // write to the participant failed; reset the set of pending partitions so they will be resent
                resetPending();
                }

            return READY_TRANSITION;
            }

        /**
         * The state in which we back-off from retrying to connect.
         *
         * @param prevState the state the machine is coming from.
         * @param newState  the state the machine is going to.
         * @param event     the event that triggered the transition
         * @param context   a context supplied for listeners
         *
         * @return the next instruction, i.e. a delayed transition to CONNECTING
         */
        @OnEnterState(value = STATE_CONNECT_WAIT)
        public Instruction enterConnectWait(State prevState, final State newState, Event<State> event, ExecutionContext context)
            {
            return new NonBlockingFiniteStateMachine.ProcessEventLater<>(new NonBlockingFiniteStateMachine.SubsequentEvent(CONNECTING_TRANSITION),
                                                                         m_cConnectMillis,
                                                                         TimeUnit.MILLISECONDS);
            }

        /**
         * The state we enter upon having correct configuration and established connectivity and before doing any work.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return the next instruction, i.e. a transition to SENDING.
         */
        @OnEnterState(value = STATE_READY)
        public Instruction enterReady(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            return SENDING_TRANSITION;
            }

        /**
         * The state we enter in order to send messages.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return the next instruction, i.e. a yielding, idle, connecting or error transition
         */
        @OnEnterState(value = STATE_SENDING)
        public Instruction enterSending(State previousState, final State newState, Event<State> event, ExecutionContext context)
            {
            final int cMaxRetries = 10;

            try
                {
                if (f_cSendTimeoutMillis > 0L && m_ldtTimeout <= Base.getSafeTimeMillis())
                    {
                    if (f_repStatus.hasTimedOutPartitions(getParticipant().getId(), f_cSendTimeoutMillis))
                        // partitions have been outstanding for more than the permitted timeout, the Participant's state
                        // needs to be changed to ERROR
                        {
                        throw new RequestTimeoutException(String.format("Participant %s has not acknowledged a replication request in %s ms on node %s",
                                                                        getParticipant().getName(), f_cSendTimeoutMillis,
                                                                        f_control.getCacheService().getCluster().getLocalMember().getId()));
                        }
                    m_ldtTimeout = Base.getSafeTimeMillis() + 1000L;
                    }

                boolean fIdle = sendPendingPartitions();

                m_cSendRetries = 0;

                if (f_bandwidthControl.isYielding() || !fIdle)
                    {
                    m_ldtLastSend = Base.getSafeTimeMillis();

                    return YIELDING_TRANSITION;
                    }

                return IDLE_TRANSITION;
                }
            catch (RequestTimeoutException e)
                {
                String sDesc = e.toString();
                
                CacheFactory.log(sDesc, 1);
                
                // notify the cluster member that delivery to this Participant has timed out
                f_control.getCacheService().updateParticipantState(getParticipant().getName(), new StateChangeCommand(StateChangeCommand.Action.FAIL).setReason(sDesc));
                
                return YIELDING_TRANSITION;
                }
            catch (DisconnectedException e)
                {
                if (JournalTrace.isEnabled())
                    {
                    CacheFactory.log(Base.printStackTrace(e), 7);
                    }

                CacheFactory.log("Reconnecting to " + getParticipant().getName());

                return CONNECTING_TRANSITION;
                }
            catch (Exception e)
                {
                CacheFactory.log(String.format("Exception caught sending records to %s: %s", getParticipant().getName(), e), 5);

                if (JournalTrace.isEnabled())
                    {
                    CacheFactory.log(Base.printStackTrace(e), 7);
                    }

                if (m_cSendRetries++ == cMaxRetries)
                    {
                    String sDesc = String.format("Retry count %s exceeded attempting to send journal records to participant %s. Pausing the sender due to: %s", cMaxRetries, getParticipant().getName(), e);

                    CacheFactory.log(sDesc, 1);
                    setErrorDescription(sDesc, e);

                    return ERROR_TRANSITION;
                    }
                else
                    {
                    CacheFactory.log(String.format("Exception '%s' while sending journal records to participant %s. Retry count %s",
                                                   e.toString(), getParticipant().getName(), m_cSendRetries),
                                     2);

                    CacheFactory.log(e);

                    return YIELDING_TRANSITION;
                    }
                }
            }

        /**
         * The state we enter when there are no resends pending.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return the next instruction, i.e. a delayed transition to READY or nothing
         */
        @OnEnterState(value = STATE_IDLE)
        public Instruction enterIdle(State previousState, final State newState, Event<State> event, ExecutionContext context)
            {
            long cIdleMillis = Base.getSafeTimeMillis() - m_ldtLastSend;

            if (cIdleMillis < 500L || f_repStatus.hasPendingAcks(getParticipant().getId()))
                {
                // sent within the last half second or still awaiting ACKs; don't idle yet
                return new NonBlockingFiniteStateMachine.ProcessEventLater<>(new NonBlockingFiniteStateMachine.SubsequentEvent(READY_TRANSITION),
                                                                             10L,
                                                                             TimeUnit.MILLISECONDS);
                }

            f_bandwidthControl.reset();
            resetPerSecondCount();

            m_cCurrentBandwidth = 0L;

            return Instruction.NOTHING;
            }

        /**
         * The state we enter to conserve bandwidth.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return the next instruction, i.e. a delayed transition to the READY state.
         */
        @OnEnterState(value = STATE_YIELDING)
        public Instruction enterYielding(State previousState, final State newState, Event<State> event, ExecutionContext context)
            {
            return new NonBlockingFiniteStateMachine.ProcessEventLater<>(new NonBlockingFiniteStateMachine.SubsequentEvent(READY_TRANSITION),
                                                                         m_cYieldMillis,
                                                                         TimeUnit.MILLISECONDS);
            }

        /**
         * The state we enter when the controller has been manually stopped.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return no transition
         */
        @OnEnterState(value = STATE_STOPPED)
        public Instruction enterStopped(State previousState, final State newState, Event<State> event, ExecutionContext context)
            {
            clear();
            disconnect();

            f_control.onStopped(getParticipant().getName());

            return Instruction.NOTHING;
            }

        /**
         * Called when the controller is exiting the STOPPED state.
         *
         * @param state         the state being exited
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         */
        @OnExitState(value = STATE_STOPPED)
        public void onExitState(State state, Event<State> event, ExecutionContext context)
            {
            // bring counters up to what was committed, before journaling for the participant resumes
            resetToLastIssued();
            f_control.onResuming(getParticipant().getName());
            }

        /**
         * The state we enter when the controller has been manually paused.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return no transition
         */
        @OnEnterState(value = STATE_PAUSED)
        public Instruction enterPaused(State previousState, final State newState, Event<State> event, ExecutionContext context)
            {
            return Instruction.NOTHING;
            }

        /**
         * The state we enter if an error is encountered.
         *
         * @param previousState the state the machine is coming from.
         * @param newState      the state the machine is going to.
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         *
         * @return no transition
         */
        @OnEnterState(value = STATE_ERROR)
        public Instruction enterError(State previousState, final State newState, Event<State> event, ExecutionContext context)
            {
            // only fire notification if we're not already in the error state
            if (previousState != State.ERROR)
                {
                emitErrorStateNotification();
                }

            CacheFactory.log(getDestination().getErrorDescription());

            clear();
            disconnect();

            f_control.onStopped(getParticipant().getName());

            return Instruction.NOTHING;
            }

        /**
         * Called when the controller is exiting the ERROR state.
         *
         * @param state         the state being exited
         * @param event         the event that triggered the transition
         * @param context       a context supplied for listeners
         */
        @OnExitState(value = STATE_ERROR)
        public void onExitErrorState(State state, Event<State> event, ExecutionContext context)
            {
            // bring counters up to what was committed, before journaling for the participant resumes
            resetToLastIssued();
            f_control.onResuming(getParticipant().getName());
            }

        @OnEnterState(value = STATE_BACKLOG_EXCESSIVE)
        public Instruction enterBacklogExcessive(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            CacheFactory.log(String.format("Excessive backlog to destination %s detected, send suspended", getParticipant().getName()), 3);

            if (CacheFactory.isLogEnabled(9))
                {
                CacheFactory.log(getVerboseState(), 9);
                }

            return Instruction.NOTHING;
            }

        @OnEnterState(value = STATE_BACKLOG_NORMAL)
        public Instruction enterBacklogNormal(State previousState, State newState, Event<State> event, ExecutionContext context)
            {
            CacheFactory.log(String.format("Excessive backlog to destination %s has been cleared; send resuming", getParticipant().getName()), 3);

            return READY_TRANSITION;
            }

        // ----- internal helpers -----------------------------------------

        protected void connect()
            {
            f_control.connect(getParticipant().getName());
            }

        protected void disconnect()
            {
            f_control.disconnect(getParticipant().getName());
            }
        }

    // ----- enum: State ----------------------------------------------------

    /**
     * Models the overall possible transitions of the FSM used to control the operation
     * of a {@link DestinationController}.
     *
     */
    public enum State
        {
        /**
         * The state of the controller early on in its operation, before establishing any connections.
         */
        INITIAL,
        /**
         * The state of the sender when it is trying to acquire the necessary transport connections to an endpoint.
         */
        CONNECTING,
        /**
         * The state of the sender when it has failed to acquire a connection and is waiting to retry.
         */
        CONNECT_WAIT,
        /**
         * The state of the controller when there is nothing left to send.
         */
        IDLE,
        /**
         * The state of the DestinationController after completing a send operation while active.
         */
        READY,
        /**
         * The state of the DestinationController while transmitting records to a Participant.
         */
        SENDING,
        /**
         * The state of the controller after a manual stop is requested; it remains stopped until
         * a start command is received.
         */
        STOPPED,
        /**
         * The state of the controller after a manual pause is requested; it remains paused until
         * a start command is received.
         */
        PAUSED,
        /**
         * The state of the controller when it has encountered an unrecoverable error.
         */
        ERROR,
        /**
         * The state the controller enters after a successful publish operation in order to update statistics
         * and/or conserve bandwidth.
         */
        YIELDING,
        /**
         * The state the controller enters if it determines that the connected Participant is in excessive backlog.
         */
        BACKLOG_EXCESSIVE,
        /**
         * The state the controller enters after it has detected that excessive backlog condition has cleared.
         */
        BACKLOG_NORMAL
        };

    // ----- data members ---------------------------------------------------

    /**
     * The pending partitions that this sender needs to send.
     */
    private final AtomicReference<PartitionSet> f_atomicPartsPending = new AtomicReference<>();

    /**
     * The error description string identifying an exception causing the
     * state of {@code this} sender to become faulted.
     */
    private volatile String m_sErrorDesc;

    /**
     * The number of consecutive retry attempts made to send records to the associated Participant.
     */
    private int m_cSendRetries;

    /**
     * The last time this Controller was used to execute a send.
     */
    private long m_ldtLastSend;

    /**
     * The time at which to next check for partitions whose acknowledgement has timed out.
     */
    private long m_ldtTimeout;

    /**
     * The amount of millis to wait while yielding.
     */
    private long m_cYieldMillis;

    /**
     * The interval between connect attempts while waiting for connection to be established.
     */
    private long m_cConnectMillis;

    /**
     * The current number of connect attempt while in {@link State#CONNECT_WAIT}.
     */
    private int m_cConnectAttempts;

    /**
     * The maximum bandwidth in bytes per second; a negative value disables the limit.
     */
    private final long f_nMaxBandwidth;

    /**
     * The number of messages sent in the last second.
     */
    private long m_cMsgsSentSecs = 0L;

    /**
     * The number of bytes sent in the last second.
     */
    private long m_cBytesSentSecs = 0L;

    /**
     * The current bandwidth utilization.
     */
    private long m_cCurrentBandwidth = 0L;

    /**
     * The total number of messages sent.
     */
    private long m_cTotalMsgsSent = 0L;

    /**
     * The total number of acknowledgements received.
     */
    private long m_cTotalMsgsAcked = 0L;

    /**
     * The total number of converted journal records sent.
     */
    private long m_cTotalJRecordsSent = 0L;

    /**
     * The total number of entries sent.
     */
    private long m_cTotalEntriesSent = 0L;

    /**
     * The total amount of bytes sent.
     */
    private long m_cTotalBytesSent = 0L;

    /**
     * The duration to wait for a response from the Participant after a request is sent before declaring the Participant
     * to be in error.
     */
    private final long f_cSendTimeoutMillis;

    /**
     * A distribution of the time take to apply a set of operations (in millis).
     */
    private final StreamingPercentiles f_percentApplyTime = new StreamingPercentiles(0L, 500L);

    /**
     * A distribution of the time records waited in the journal before being sent (in millis).
     */
    private final StreamingPercentiles f_percentBacklogDelayTime = new StreamingPercentiles(0L, 1000L);

    /**
     * A distribution of the round trip time to make a request a wait for response (in
     * millis).
     */
    private final StreamingPercentiles f_percentNetworkRoundTripTime = new StreamingPercentiles(0L, 1000L);

    // ----- constants ------------------------------------------------------

    /**
     * The notification type  that will be fired if the DestinationController enters the error state.
     */
    public static final String NOTIFY_ERROR_STATE = "state.error";

    /**
     * The names of the FSM states.
     */
    private static final String STATE_INITIAL              = "INITIAL";
    private static final String STATE_IDLE                 = "IDLE";
    private static final String STATE_READY                = "READY";
    private static final String STATE_SENDING              = "SENDING";
    private static final String STATE_CONNECTING           = "CONNECTING";
    private static final String STATE_CONNECT_WAIT         = "CONNECT_WAIT";
    private static final String STATE_STOPPED              = "STOPPED";
    private static final String STATE_PAUSED               = "PAUSED";
    private static final String STATE_ERROR                = "ERROR";
    private static final String STATE_YIELDING             = "YIELDING";
    private static final String STATE_BACKLOG_EXCESSIVE    = "BACKLOG_EXCESSIVE";
    private static final String STATE_BACKLOG_NORMAL       = "BACKLOG_NORMAL";

    /**
     * Destination status.
     */
    private static final int STATUS_OK      = 0;
    private static final int STATUS_WARNING = 1;
    private static final int STATUS_ERROR   = 2;

    // ----- transitions ----------------------------------------------------

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#CONNECTING} state.
     */
    private static final Instruction.TransitionTo<State> CONNECTING_TRANSITION = new Instruction.TransitionTo<>(State.CONNECTING);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#CONNECT_WAIT} state.
     */
    private static final Instruction.TransitionTo<State> CONNECT_WAIT_TRANSITION = new Instruction.TransitionTo<>(State.CONNECT_WAIT);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#IDLE} state.
     */
    private static final Instruction.TransitionTo<State> IDLE_TRANSITION = new Instruction.TransitionTo<>(State.IDLE);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#READY} state.
     */
    private static final Instruction.TransitionTo<State> READY_TRANSITION = new Instruction.TransitionTo<>(State.READY);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#SENDING} state.
     */
    private static final Instruction.TransitionTo<State> SENDING_TRANSITION = new Instruction.TransitionTo<>(State.SENDING);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#STOPPED} state.
     */
    private static final Instruction.TransitionTo<State> STOPPED_TRANSITION = new Instruction.TransitionTo<>(State.STOPPED);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#PAUSED} state.
     */
    private static final Instruction.TransitionTo<State> PAUSED_TRANSITION = new Instruction.TransitionTo<>(State.PAUSED);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#ERROR} state.
     */
    private static final Instruction.TransitionTo<State> ERROR_TRANSITION = new Instruction.TransitionTo<>(State.ERROR);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#YIELDING} state.
     */
    private static final Instruction.TransitionTo<State> YIELDING_TRANSITION = new Instruction.TransitionTo<>(State.YIELDING);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#BACKLOG_EXCESSIVE} state.
     */
    private static final Instruction.TransitionTo<State> BACKLOG_EXCESSIVE_TRANSITION = new Instruction.TransitionTo<>(State.BACKLOG_EXCESSIVE);

    /**
     * A {@link com.tangosol.util.fsm.FiniteStateMachine} transition to the {@link State#BACKLOG_NORMAL} state.
     */
    private static final Instruction.TransitionTo<State> BACKLOG_NORMAL_TRANSITION = new Instruction.TransitionTo<>(State.BACKLOG_NORMAL);

    /**
     * The Destination that is under the control of this {@code DestinationController}.
     */
    private final Destination f_destination;

    /**
     * The {@link BandwidthControl} used to ensure that replication traffic adheres to bandwidth caps.
     */
    private final BandwidthControl f_bandwidthControl;

    /**
     * The {@link FederatedCacheControl} that owns this {@code DestinationController}.
     */
    private final FederatedCacheControl f_control;

    /**
     * The {@link JournalReplicationStatus} used by this {@code DestinationController}.
     */
    private final JournalReplicationStatus f_repStatus;

    /**
     * The {@link Participant} serviced by this controller.
     */
    private final Participant f_participant;

    /**
     * The {@link FiniteStateMachine} used to control this sender.
     */
    private final FiniteStateMachine<State> f_fsm;

    /**
     * The executor for this {@link DestinationController}.
     */
    final private ScheduledExecutorService f_executor;

    /**
     * The {@link DestinationSender} used to push records to the Participant.
     */
    final private DestinationSender f_sender;
    }
