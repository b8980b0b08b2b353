package com.tangosol.internal.federation.service.tracker;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.Builder;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A JournalReplicationStatus instance is used to track the sequence information
 * per partition and participant for replicated journal entries.
 */
public class JournalReplicationStatus
    {
    /**
     * Constructs a {@link JournalReplicationStatus} instance.
     *
     * @param control  the {@link FederatedCacheControl}
     */
    public JournalReplicationStatus(FederatedCacheControl control)
        {
        f_control = control;
        }

    /**
     * Advances the last processed sequence ID.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition id
     * @param nId           the last processed sequence id
     */
    public void advanceLastProcessed(String sParticipant, int nPid, long nId)
        {
        getParticipantTracker(sParticipant, nPid).advanceLastProcessed(nId);
        }

    /**
     * Advances the last sent sequence ID.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition id
     * @param nId           the last sent sequence id
     */
    public void advanceLastSent(String sParticipant, int nPid, long nId)
        {
        getParticipantTracker(sParticipant, nPid).advanceLastSent(nId);
        }

    /**
     * Records a skipped sequence ID in a queue.  Skipped sequence IDs are processed
     * once they arrive in sequential order or the last processed sequence ID is set to
     * skipped ID -1.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition ID
     * @param nId           the skipped sequence id
     */
    public void recordSkipped(String sParticipant, int nPid, long nId)
        {
        getParticipantTracker(sParticipant, nPid).skip(nId);
        }

    /**
     * Return the last processed sequence ID.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition id
     *
     * @return last processed sequence ID
     */
    public long getLastProcessed(String sParticipant, int nPid)
        {
        return  getParticipantTracker(sParticipant, nPid).getLastProcessed();
        }

    /**
     * Clears the journal replication states for the specified participant
     * in all partitions.
     *
     * @param sParticipant  the name of the participant
     */
    public void clearParticipant(String sParticipant)
        {
        int nId = getParticipantId(sParticipant);
        for (ParticipantTracker[] aTracker : f_mapParticipantTracker.values())
            {
            aTracker[nId].clear();
            }
        }

    /**
     * Clears the participant trackers for a partition.
     *
     * @param nPid the id of the partition
     */
    public void clearPartition(int nPid)
        {
        // removes all trackers; they are instantiated again on initialization
        f_mapParticipantTracker.remove(nPid);
        }

    /**
     * Advances the last processed, last sent and last acked sequence IDs of the
     * participant to the latest committed sequence ID of each partition.
     *
     * @param sParticipant  the participant name
     */
    public void resetParticipantToLastCommitted(String sParticipant)
        {
        int nParticipantId = getParticipantId(sParticipant);

        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            ParticipantTracker tracker = entry.getValue()[nParticipantId];
            int                nPid    = entry.getKey();

            long nLatest     = f_control.getEnvelopeSequence().getLatestCommitted(nPid);

            // Reset to latest committed sequenceID
            tracker.advanceLastProcessed(nLatest);
            tracker.advanceLastSent(nLatest);
            tracker.advanceAck(nLatest);
            }
        }

    /**
     * Initializes the partition tracking for a specified partition.
     *
     * @param nPid the id of the partition
     * @param nLastProcessed last processed sequence id
     */
    public void initializePartitionTracker(int nPid, long nLastProcessed)
        {
        ParticipantTracker[] aTracker = f_mapParticipantTracker.get(nPid);
        if (aTracker == null)
            {
            ParticipantTracker[] aTrackerNew = instantiateParticipantTrackerArray();
            aTracker = f_mapParticipantTracker.putIfAbsent(nPid, aTrackerNew);
            if (aTracker == null)
                {
                aTracker = aTrackerNew;
                }
            }
        for (ParticipantTracker tracker: aTracker)
            {
            tracker.resetLastProcessed(nLastProcessed);
            }
        }

    /**
     * For all partitions of the participant that have pending acks, reset the last
     * processed and last sent sequence IDs back to the last ack.
     *
     * @param sParticipant the participant
     *
     * @return the set of partitions reset due to pending ACKs
     */
    public PartitionSet resetParticipantToLastAck(String sParticipant)
        {
        PartitionSet parts = f_control.instantiatePartitionSet();
        int nParticipantId = getParticipantId(sParticipant);

        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            // reset the last processed, sent sequence ids to match the last ack'd ids from the
            // specified participant
            final ParticipantTracker tracker = entry.getValue()[nParticipantId];
            final int nPid = entry.getKey();
            if (tracker.hasPendingAck())
                {
                parts.add(nPid);
                tracker.resetToLastAck();
                JournalTrace.trace(JournalTrace.Event.RESET_TO_LAST_ACK, nPid, sParticipant,
                        new Builder<String>()
                    {
                    @Override
                    public String realize()
                        {
                        return String.format("Last ack: %s", tracker.getAck());
                        }
                    });
                }
            }

        return parts;
        }

    /**
     * Advances the ack to the latest successfully processed sequence ID.
     *
     * @param sParticipant  the source participant
     * @param key           a partition-aware Long representing the
     *                      partition-ID and sequence ID of the last successfully
     *                      processed journal entry
     */
    public void ack(String sParticipant, PartitionAwareLong key)
        {
        int  nPid       = key.getPartitionId();
        long nSequence  = key.getLong();

        getParticipantTracker(sParticipant, nPid).advanceAck(nSequence);
        }

    /**
     * Returns the last ack'd status for the partition.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition id
     *
     * @return last ack'd sequence ID
     */
    public long getLastAck(String sParticipant, int nPid)
        {
        return getParticipantTracker(sParticipant, nPid).getAck();
        }

    /**
     * Set the stream ID for a specified partition.
     *
     * @param nPid        the partition ID
     * @param streamId    the participant stream ID
     */
    public void setPartitionStreamId(int nPid, PartitionStreamId streamId)
        {
        ParticipantTracker[] aTracker = f_mapParticipantTracker.get(nPid);

        for (ParticipantTracker tracker : aTracker)
            {
            tracker.setPartitionStreamId(streamId);
            }
        }

    /**
     * Return the stream ID of the participant for this partition.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition ID
     *
     * @return the stream ID for the partition
     */
    public PartitionStreamId getPartitionStreamId(String sParticipant, int nPid)
        {
        return getParticipantTracker(sParticipant, nPid).getPartitionStreamId();
        }

    /**
     * Check to see if the specified participant and partition sent messages
     * that have not yet been ack'd for longer than the provided timeout value.
     *
     * @param sParticipant  the source participant
     * @param nPid          the partition id
     * @param cTimeout      the timeout threshold
     *
     * @return true if there are pending acks that have timed out
     */
    public boolean isAckTimeout(String sParticipant, int nPid, long cTimeout)
        {
        ParticipantTracker tracker = getParticipantTracker(sParticipant, nPid);
        assert tracker != null;

        long ldt = tracker.getLastSentPendingAckTimestamp();
        return tracker.hasPendingAck() && ldt > 0 && Base.getSafeTimeMillis() - ldt > cTimeout;
        }

    /**
     * Check to see if the specified participant has partitions that have pending acknowledgments
     * that have been pending for longer than the timeout value.  This method returns the moment
     * it finds an outstanding timed out ACK.
     *
     * @param nId       the {@link Federation} participant ID representing the source
     * @param cTimeout  if an ACK goes un-ACK'ed for longer than this,
     *                  we consider the ACK timed out.
     *
     * @return true if this participant has a timed out un-ACK'd journal message.
     */
    public boolean hasTimedOutPartitions(int nId, long cTimeout)
        {
        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            ParticipantTracker tracker = entry.getValue()[nId];
            long ldt = tracker.getLastSentPendingAckTimestamp();
            if (ldt > 0 && Base.getSafeTimeMillis() - ldt > cTimeout && tracker.hasPendingAck())
                {
                return true;
                }
            }

        return false;
        }

    /**
     * This method will return 'true' if a message has been sent but not yet acknowledged.
     *
     * @param nId  the participant ID
     *
     * @return true if there are outstanding message to acknowledge
     */
    public boolean hasPendingAcks(int nId)
        {
        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            ParticipantTracker tracker = entry.getValue()[nId];
            if (tracker.hasPendingAck())
                {
                return true;
                }
            }

        return false;
        }

    /**
     * Returns the verbose string representation of the {@link JournalReplicationStatus}.
     *
     * @return verbose state value
     */
    public String getVerboseState()
        {
        String sLine = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        Federation federation = Federation.getInstance();

        builder.append("Journal Replication Status").append(sLine)
                .append("--------------------------")
                .append(sLine);

        for (Map.Entry<Integer, ParticipantTracker[]> entry : f_mapParticipantTracker.entrySet())
            {
            builder.append("Partition ").append(entry.getKey()).append("|")
                    .append(sLine);

            ParticipantTracker[] aTracker = entry.getValue();
            for (int i = 0; i < aTracker.length; i++)
                {
                builder.append("  Participant: ")
                        .append(federation.findParticipant(i));

                builder.append("; Tracker: ")
                        .append(aTracker[i])
                        .append(sLine);
                }
            }

        return builder.toString();
        }

// ----- inner class: Participant Tracker -------------------------------

    /**
     * A ParticipantTracker is used to track the sequence id state of replicated journal
     * entries for one participant in one partition.
     */
    protected static class ParticipantTracker
        {
        /**
         * Update this tracker's last processed sequence ID.
         * If the next sequence ID is in the skipped queue advance the processed to
         * that skipped sequence.
         *
         * @param nId   the new sequence ID
         */
        public void advanceLastProcessed(long nId)
            {
            // cycle through skipped numbers, if they are sequential advance the processed ID
            for (long nSkipped : f_queueSkipped)
                {
                nId = nId == nSkipped - 1 ? nSkipped : nId;
                }

            advance(f_processed, nId);
            }

        /**
         * Advance the last sent sequence Id.
         *
         * @param nId   the sequence Id representing the last entry in a batch
         */
        public void advanceLastSent(long nId)
            {
            // cycle through skipped numbers, if they are sequential advance the sent ID
            for (long nSkipped : f_queueSkipped)
                {
                nId = nId == nSkipped - 1 ? nSkipped : nId;
                }

            advance(f_sent, nId);
            f_ldtSentPendingAck.compareAndSet(-1, Base.getSafeTimeMillis());
            }

        /**
         * Advance the ack sequence ID, consuming skipped sequence IDs that
         * follow it or that it has passed.
         *
         * @param nId  the sequence id that can be ack'd
         */
        public void advanceAck(long nId)
            {
            // cycle through skipped numbers, if they are sequential advance ACK
            for (Long l : f_queueSkipped)
                {
                long nSkipped = l;
                if (nId > nSkipped)
                    {
                    // an out of order sequenceID has been processed, hence 'nSkipped' can be removed.
                    f_queueSkipped.remove(nSkipped);
                    }
                else if (nId + 1 == nSkipped)
                    {
                    // advance the ack sequence id to the next skipped item in the queue
                    nId = nSkipped;
                    f_queueSkipped.remove(nSkipped);
                    }
                }

            // advance ack and reset the sent pending ACK timestamp
            advance(f_ack, nId);
            f_ldtSentPendingAck.set(-1);
            }

        /**
         * Record a skipped sequence ID.
         *
         * @param nId the skipped sequence ID
         */
        public void skip(long nId)
            {
            long nLastProcessed = getLastProcessed();
            if (nId == 1 || nLastProcessed == nId - 1)
                {
                advanceLastProcessed(nId);
                }

            long nLastSent = getLastSent();
            if (nId == 1 || nLastSent == nId - 1)
                {
                advanceLastSent(nId);
                }

            long nAck = getAck();
            if (nId == 1 || nAck == nId - 1)
                {
                advanceAck(nId);
                }
            else
                {
                f_queueSkipped.add(nId);
                }
            }

        /**
         * Get the last processed sequence ID.
         *
         * @return the last processed sequence ID
         */
        public long getLastProcessed()
            {
            return f_processed.get();
            }

        /**
         * Return the last sequence ID sent in a batch.
         *
         * @return the last sequence ID sent in a batch
         */
        public long getLastSent()
            {
            return f_sent.get();
            }

        /**
         * Return the sequence ID of the entry that was last ack'd.
         *
         * @return the last ack'd sequence id
         */
        public long getAck()
            {
            return f_ack.get();
            }

        /**
         * Return true if anything was sent that has not been ack'd.
         *
         * @return true if anything was sent but not ack'd.
         */
        public boolean hasPendingAck()
            {
            return f_sent.get() > f_ack.get();
            }

        /**
         * Return the timestamp of the last sent message pending an ack.
         *
         * @return the timestamp of when the last message was sent
         */
        public long getLastSentPendingAckTimestamp()
            {
            return f_ldtSentPendingAck.get();
            }

        /**
         * Roll the processed and sent sequence IDs back to the last ack point.
         */
        public void resetToLastAck()
            {
            long nAck = f_ack.get();
            f_processed.set(nAck);
            f_sent.set(nAck);
            f_ldtSentPendingAck.set(-1);
            }

        /**
         * Reset all sequence IDs back and update out of order queue.
         * @param nId  the sequence ID to resetLastProcessed
         */
        public void resetLastProcessed(long nId)
            {
            // drop skipped numbers that are below the new processed ID
            for (Long l : f_queueSkipped)
                {
                long nSkipped = l;
                if (nId > nSkipped)
                    {
                    // an out of order sequenceID has been processed, hence 'nSkipped' can be removed.
                    f_queueSkipped.remove(nSkipped);
                    }
                }
            f_processed.set(nId);
            f_ack.set(-1);
            f_sent.set(-1);
            f_ldtSentPendingAck.set(-1);
            }

        /**
         * Set the current active stream ID on the partition.
         *
         * @param streamId  the new stream ID value
         */
        public void setPartitionStreamId(PartitionStreamId streamId)
            {
            m_streamId = streamId;
            }

        /**
         * Return the current active stream ID of the partition.
         *
         * @return the current stream ID
         */
        public PartitionStreamId getPartitionStreamId()
            {
            return m_streamId;
            }

        /**
         * Clears the {@link ParticipantTracker} state object.
         */
        public void clear()
            {
            f_processed.set(-1);
            f_ack.set(-1);
            f_sent.set(-1);
            f_ldtSentPendingAck.set(-1);
            PartitionStreamId streamId = m_streamId;
            if (streamId != null)
                {
                streamId.reset();
                }
            f_queueSkipped.clear();
            }

        /**
         * Sets the variable that the atomic long represents to the maximum
         * value of either its current value or the specified value.
         *
         * @param atomic the atomic long to update
         * @param nId    the value to advance to
         */
        protected void advance(AtomicLong atomic, long nId)
            {
            long nCurrent = atomic.get();
            while (nCurrent < nId && !atomic.compareAndSet(nCurrent, nId))
                {
                //spin
                nCurrent = atomic.get();
                }
            }

        @Override
        public String toString()
            {
            return "ParticipantTracker{" +
                    "processed=" + f_processed +
                    ", sent=" + f_sent +
                    ", ack=" + f_ack +
                    ", skipped=" + f_queueSkipped +
                    ", sentPendingAckTime=" + f_ldtSentPendingAck +
                    '}';
            }

        /**
         * The last processed sequence ID.
         */
        private final AtomicLong f_processed = new AtomicLong(-1);

        /**
         * A batch over the wire was sent with a max sequence ID.
         */
        private final AtomicLong f_sent = new AtomicLong(-1);

        /**
         * The last acknowledged sequence ID.
         */
        private final AtomicLong f_ack = new AtomicLong(-1);

        /**
         * Represents the timestamp of the last message sent pending an ack.
         */
        private final AtomicLong f_ldtSentPendingAck = new AtomicLong(-1);

        /**
         * A queue containing the sequence IDs that could not be processed in sequential order.
         */
        private final Queue<Long> f_queueSkipped = new ConcurrentLinkedQueue<>();

        /**
         * The current stream ID of the partition.
         */
        private volatile PartitionStreamId m_streamId;
        }

// ----- helpers --------------------------------------------------------

    /**
     * @return the map of partition ID to the participant trackers of that partition.
     */
    protected ConcurrentMap<Integer, ParticipantTracker[]> getParticipantTrackerMap()
        {
        return f_mapParticipantTracker;
        }

    /**
     * Return a new ParticipantTracker array.
     *
     * @return an array of ParticipantTracker objects
     */
    protected ParticipantTracker[] instantiateParticipantTrackerArray()
        {
        ParticipantTracker[] aTracker = new ParticipantTracker[Federation.getInstance().getParticipantCount()];
        for (int i = 0; i < aTracker.length; i++)
            {
            aTracker[i] = new ParticipantTracker();
            }
        return aTracker;
        }

    /**
     * @return the tracker of the specified participant in the specified partition.
     */
    protected ParticipantTracker getParticipantTracker(String sParticipant, int nPid)
        {
        ParticipantTracker[] aTracker = f_mapParticipantTracker.get(nPid);
        if (aTracker == null)
            {
            if (f_control.isPartitionOwned(nPid))
                {
                throw new IllegalStateException(
                        String.format("ParticipantTracker not initialized for partition %d", nPid));
                }
            else
                {
                CacheFactory.log(String.format("Partition %d has moved, returning an empty ParticipantTracker", nPid));

                return new ParticipantTracker();
                }
            }
        final int nId = getParticipantId(sParticipant);
        return aTracker[nId];  // will throw bounds validation if needed
        }


// ----- data members ---------------------------------------------------

    /**
     * The FederatedCacheControl.
     */
    private final FederatedCacheControl f_control;

    /**
     * A ConcurrentMap of partition ID to the ParticipantTracker array
     * of that partition, indexed by participant ID.
     */
    private final ConcurrentMap<Integer, ParticipantTracker[]> f_mapParticipantTracker = new ConcurrentHashMap<>();

    /**
     * Return the id of the specified participant.
     *
     * @param sParticipant  the participant in question
     *
     * @return the participant ID
     */
    protected int getParticipantId(String sParticipant)
        {
        return Federation.getInstance().findParticipant(sParticipant).getId();
        }

    }
