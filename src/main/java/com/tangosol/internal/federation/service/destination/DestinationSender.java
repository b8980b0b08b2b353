package com.tangosol.internal.federation.service.destination;

import com.tangosol.internal.federation.journal.EnvelopeAggregator;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.tracker.EnvelopeSequence;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Base;
import com.tangosol.util.Builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The DestinationSender is used to send journal records out to its
 * replication participant and manage their receipt.
 *
 */
public class DestinationSender {
    /**
     * Construct a DestinationSender.
     *
     * @param dependencies  the dependencies
     */
    public DestinationSender(Dependencies dependencies) {
        f_dependencies = dependencies;
    }

    // ----- API methods ------------------------------------------------------

    /**
     * Send messages for the given partitions.
     *
     * @param parts  the partitions
     *
     * @return the result of the send
     */
    public Result send(PartitionSet parts) {
        int                 cRecordsSent  = 0;
        Dependencies        deps          = getDependencies();
        FederatedCacheControl control       = deps.getControl();
        PartitionSet        partsPending  = new PartitionSet(parts);
        EnvelopeSequence    sequence      = control.getEnvelopeSequence();
        JournalReplicationStatus repStatus     = control.getReplicationStatus();
        String              sParticipant  = deps.getParticipantName();
        long                ldtStart      = Base.getSafeTimeMillis();
        DestinationController.BandwidthControl bandControl = deps.getBandwidthControl();

        // Send as much as possible until our time budget is exhausted.
        while (!partsPending.isEmpty() && Base.getSafeTimeMillis() - ldtStart < 1000L) {
            // Obtain our batch of records.
            Map<Integer, JournalRecordBatch> mapRecordsByPid = getNextBatch(partsPending);

            // Fetch all the records.
            fetchJournalRecords(mapRecordsByPid);

            for (Map.Entry<Integer, JournalRecordBatch> mapEntry : mapRecordsByPid.entrySet()) {
                if (bandControl.isMaxBandwidthExceeded()) {
                    return new Result(partsPending, cRecordsSent);
                }

                int                keyPid      = mapEntry.getKey();
                JournalRecordBatch batch       = mapEntry.getValue();
                List<Map.Entry<PartitionAwareLong, JournalRecord>> listRecords = batch.listRecords;
                // no records at all may have been found for the partition
                int                cRecords    = listRecords == null ? 0 : listRecords.size();

                if (batch.f_nEnd -batch.f_nFirst + 1 == cRecords) {
                    // We have all of the records we expect.
                    cRecordsSent += control.send(sParticipant, keyPid, batch.f_nEnd, listRecords.iterator());
                }
                else {
                    // Some of the expected records are missing; trace the discrepancy.
                    JournalTrace.trace(JournalTrace.Event.MISSING_RECORDS_IN_RANGE, keyPid, sParticipant,
                            new Builder<String>() {
                                    public String realize() {
                                        return String.format("Expected %d records, found %d",
                                                batch.f_nEnd - batch.f_nFirst + 1, cRecords);
                                            }
                            });
                }

                boolean fMore = repStatus.getLastProcessed(sParticipant, keyPid) != sequence.getLatestCommitted(keyPid) // still more in the series
                             && control.isPartitionOwned(keyPid); // still an owner

                // If we have more, we'll leave it in place. Otherwise cancel it for this period.
                if (!fMore) {
                    partsPending.remove(keyPid);
                }
            }
        }

        return new Result(partsPending, cRecordsSent);
    }

    /**
     * Use the EnvelopeAggregator to fetch JournalRecords.
     *
     * @param mapRecords the map that results from getNextBatch
     *
     */
    protected void fetchJournalRecords(Map<Integer, JournalRecordBatch> mapRecords) {
        // Fetch all of the records.
        FederatedCacheControl    control   = getDependencies().getControl();
        EnvelopeAggregator              envAggregator = new EnvelopeAggregator(
            control.getBackingMapManager().getContext());

        // Collect the keys of all of the records.
        HashSet<PartitionAwareLong>  setKeys    = new HashSet<PartitionAwareLong>();

        for (JournalRecordBatch batch : mapRecords.values()) {
            setKeys.addAll(batch.setKeys);
        }

        // Aggregate all of the keys.
        Map<PartitionAwareLong, JournalRecord> mapResults = new TreeMap<PartitionAwareLong, JournalRecord>((Map)
            control.getEnvelopeCache().aggregate(setKeys, envAggregator));

        // Group the results by partition id.
        for (Map.Entry<PartitionAwareLong, JournalRecord> entry : mapResults.entrySet()) {
            int                nPid         = entry.getKey().getPartitionId();
            List<Map.Entry<PartitionAwareLong, JournalRecord>> listRecords  = mapRecords.get(nPid).listRecords;

            if (listRecords == null) {
                listRecords = mapRecords.get(nPid).listRecords = new ArrayList<Map.Entry<PartitionAwareLong, JournalRecord>>();
            }

            listRecords.add(entry);
        }
    }

    /**
     * Return the next batch of partitions to send the records for.
     *
     * @param partsPending  the partitions to process
     *
     * @return the next batch of partitions to send the records for
     */
    protected Map<Integer, JournalRecordBatch> getNextBatch(PartitionSet partsPending) {
        Dependencies                        deps            = getDependencies();
        FederatedCacheControl                     control         = deps.getControl();
        String                              sParticipant    = deps.getParticipantName();
        int                                 cMaxBatch       = deps.getBatchSize();
        EnvelopeSequence                    sequence        = control.getEnvelopeSequence();
        JournalReplicationStatus                  repStatus       = control.getReplicationStatus();
        Map<Integer, JournalRecordBatch>    mapRecordsByPid = new HashMap<Integer, JournalRecordBatch>();

        int nPidLast = m_nLastPid;

        int nPid     = nPidLast < 0
                       ? partsPending.next(0)
                       : partsPending.next(nPidLast + 1);

        while (nPid >= 0 && cMaxBatch > 0) {
            JournalTrace.trace(JournalTrace.Event.EVALUATE_PARTITION_FOR_SEND, nPid, sParticipant, null);

            long    nLastIssued    = sequence.getLatestCommitted(nPid);
            long    nProcessed     = repStatus.getLastProcessed(sParticipant, nPid);
            boolean fProcess       = control.isPartitionOwned(nPid);

            if (fProcess) {
                JournalTrace.trace(JournalTrace.Event.SEND_RANGE_CALCULATED, nPid, sParticipant,
                        new Builder<String>()
                            {
                                    @Override public String realize()
                                    {
                                    return String.format("last processed=%s, last inserted=%s", nProcessed, nLastIssued);
                                }
                    });
                fProcess = nLastIssued > nProcessed;

                if (fProcess) {
                    long nFirst = nProcessed == -1L ? sequence.getInitialEnvelopeId(nPid) +1 : nProcessed + 1L;
                    long nEnd   = nLastIssued - nFirst >= cMaxBatch ? nFirst + cMaxBatch - 1 : nLastIssued;

                    cMaxBatch -= (nEnd - nFirst + 1);

                    JournalTrace.trace(JournalTrace.Event.EVALUATE_RANGE_FOR_SEND, nPid, sParticipant,
                                       new Builder<String>()
                                           {
                                                @Override public String realize()
                                                {
                                                return String.format("range %s - %s", nFirst, nEnd);
                                            }
                            });
                    assert nFirst <= nLastIssued : String.format("partition %s, first: %s, last: %s, participant: %s",
                        nPid, nFirst, nLastIssued, sParticipant);

                    JournalRecordBatch batch = new JournalRecordBatch(nFirst, nEnd);

                    // Create the keyset for the range.
                    batch.setKeys = instantiateKeySet(nPid, nFirst, nEnd);

                    mapRecordsByPid.put(nPid, batch);
                }
                }

                if (!fProcess) {
                    JournalTrace.trace(JournalTrace.Event.SEND_CANCELED, nPid, sParticipant, null);
                    partsPending.remove(nPid);
                }

                nPid = partsPending.next(nPid + 1);
            }

        // the next batch begins at nPid, which this one did not process
        m_nLastPid = nPid < 0 ? nPid : nPid - 1;

        return mapRecordsByPid;
    }

    /**
     * Instantiate a set of cache keys for the given partition and Id range.
     *
     * @param nPid    the partition id
     * @param nStart  the first id
     * @param nEnd    the last id
     *
     * @return the set of keys
     */
    protected Set<PartitionAwareLong> instantiateKeySet(int nPid, long nStart, long nEnd) {
        // Create the keyset for the range.
        Set<PartitionAwareLong> setKeys = new HashSet<PartitionAwareLong>();

        for (long nId = nStart; nId <= nEnd; ++nId) {
            setKeys.add(new PartitionAwareLong(nPid, nId));
        }

        return setKeys;
    }

    /**
     * Return the dependencies.
     *
     * @return the dependencies
     */
    protected Dependencies getDependencies() {
        return f_dependencies;
    }

    // ----- inner interface: Dependencies ------------------------------------

    /**
     * Dependencies interface for the {@link DestinationSender}.
     */
    public static interface Dependencies {
        /**
         * Return the federated controller.
         *
         * @return the federated controller
         */
        public FederatedCacheControl getControl();

        /**
         * Return the participant name.
         *
         * @return the participant name
         */
        public String getParticipantName();

        /**
         * Return the send timeout.
         *
         * @return the send timeout millis
         */
        public long getSendTimeoutMillis();

        /**
         * Return the send batch record size.
         *
         * @return the batch size
         */
        public int getBatchSize();

        /**
         * Return the global bandwidth control.
         *
         * @return the bandwidth control
         */
        public DestinationController.BandwidthControl getBandwidthControl();
    }

    // ----- inner static class: DefaultDependencies --------------------------

    /**
     * Default dependencies for the DestinationSender.
     */
    public static class DefaultDependencies
            implements Dependencies {
        // ----- Dependencies interface -------------------------------------

        @Override
        public FederatedCacheControl getControl() {
            return m_control;
        }

        /**
         * Set the controller.
         *
         * @param controller  the controller
         *
         * @return this object
         */
        public DefaultDependencies setControl(FederatedCacheControl controller) {
            m_control = controller;

            return this;
        }

        @Override
        public String getParticipantName() {
            return m_sParticipant;
        }

        /**
         * Set the participant name.
         *
         * @param sParticipant  the participant name
         *
         * @return this object
         */
        public DefaultDependencies setParticipant(String sParticipant) {
            m_sParticipant = sParticipant;

            return this;
        }

        @Override
        public long getSendTimeoutMillis() {
            return m_cSendTimeoutMillis;
        }

        /**
         * Set the send timeout.
         *
         * @param cSendTimeoutMillis  the send timeout
         *
         * @return this object
         */
        public DefaultDependencies setSendTimeoutMillis(long cSendTimeoutMillis) {
            m_cSendTimeoutMillis = cSendTimeoutMillis;

            return this;
        }

        @Override
        public int getBatchSize() {
            return m_cBatchSize;
        }

        /**
         * Set the batch size.
         *
         * @param cBatchSize  the batch size
         *
         * @return this object
         */
        public DefaultDependencies setBatchSize(int cBatchSize) {
            m_cBatchSize = cBatchSize;

            return this;
        }

        @Override
        public DestinationController.BandwidthControl getBandwidthControl() {
            return m_bandControl;
        }

        /**
         * Set the global bandwidth control.
         *
         * @param bandControl  the global bandwidth control
         *
         * @return this object
         */
        public DefaultDependencies setBandwidthControl(DestinationController.BandwidthControl bandControl) {
            m_bandControl = bandControl;

            return this;
        }

        // ----- data members -----------------------------------------------

        /**
         * The controller.
         */
        private FederatedCacheControl m_control;

        /**
         * The participant name.
         */
        private String m_sParticipant;

        /**
         * The send timeout in millis.
         */
        private long m_cSendTimeoutMillis;

        /**
         * The batch size.
         */
        private int m_cBatchSize;

        /**
         * The global bandwidth control.
         */
        private DestinationController.BandwidthControl m_bandControl;
    }

    // ----- inner class: JournalRecordBatch ----------------------------------

    /**
     * A range of journal records.
     */
    protected static class JournalRecordBatch {
        /**
         * Construct a JournalRecordBatch for the given range.
         *
         * @param nFirst  the first id
         * @param nEnd    the last id
         */
        public JournalRecordBatch(long nFirst, long nEnd) {
            f_nFirst = nFirst;
            f_nEnd   = nEnd;
        }

        // ----- data members -------------------------------------------------

        /**
         * The first record ID.
         */
        final long f_nFirst;

        /**
         * The last record ID.
         */
        final long f_nEnd;

        /**
         * The set of keys.
         */
        protected Set<PartitionAwareLong> setKeys;

        /**
         * The list of records.
         */
        protected List<Map.Entry<PartitionAwareLong, JournalRecord>> listRecords;
    }

    // ----- inner class: Result ----------------------------------------------

    /**
     * The result of a send.
     */
    public class Result {
        /**
         * Construct a Result.
         *
         * @param partsPending  the pending partitions
         * @param cRecordsSent  the number of records sent
         */
        public Result(PartitionSet partsPending, int cRecordsSent) {
            f_setPending = partsPending;
            f_cRecordsSent = cRecordsSent;
        }

        /**
         * Return the set of pending partitions.
         *
         * @return the set of pending partitions
         */
        public PartitionSet getPendingSet() {
            return f_setPending;
        }

        /**
         * Return the number of records that were sent.
         *
         * @return the number of records sent
         */
        public int getSentRecordCount() {
            return f_cRecordsSent;
        }

        // ----- data members -------------------------------------------------

        /**
         * The set of pending partitions.
         */
        private final PartitionSet f_setPending;

        /**
         * The number of records sent.
         */
        private final int f_cRecordsSent;
    }

    // ----- data members -----------------------------------------------------

    /**
     * The sender dependencies.
     */
    private final Dependencies f_dependencies;

    /**
     * The last partition id that was processed.
     */
    private int m_nLastPid = -1;
}
