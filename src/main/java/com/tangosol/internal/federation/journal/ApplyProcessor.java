/*
 * Applies one replicated journal record to the local caches, run as an entry processor against the
 * ack cache entry for an AckKey. process first calls validatePartitionStream, which compares the
 * message's stream id with the one stored in the ack entry and yields ACCEPTED or STALE. An
 * accepted record is applied only if its id is above the stored last ack; applyRecord then wraps
 * each journal entry in a FederatedChangeRecord, passes them to the REMOTE conflict resolver, and
 * calls finalizeChange on each. The Result returned carries the action and last ack back to the
 * caller, and both classes serialize their fields in a fixed order for two wire formats.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.coherence.federation.Conflict;
import com.tangosol.coherence.federation.ConflictResolver;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.conflict.FederatedConflict;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.PartitionStreamStatus;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ApplyProcessor is an {@link com.tangosol.util.InvocableMap.EntryProcessor} that updates the caches
 * with the modifications specified in the record filtering out redundant and
 * stale modifications.
 *
 */
public class ApplyProcessor
    extends AbstractProcessor
        implements ExternalizableLite, PortableObject
    {
    /**
     * Default constructor (necessary for the ExternalizableLite interface).
     */
    public ApplyProcessor()
        {
        }

    /**
     * Construct an ApplyProcessor for the given key and record.
     *
     * @param key              record key
     * @param record           {@link JournalRecord}
     * @param sSrcParticipant  source participant
     * @param streamId         stream id
     */
    public ApplyProcessor(PartitionAwareLong key, JournalRecord record, String sSrcParticipant,
                          PartitionStreamId streamId)
        {
        // The long part of m_key is the record id compared with the stored last ack in process;
        // its partition id is used only for logging.
        this.m_key            = key;
        this.m_record         = record;
        this.m_sSrcParticipant = sSrcParticipant;
        this.m_streamId       = streamId;
        }

    // ----- EntryProcessor methods ----------------------------------------

    @Override
    public Object process(InvocableMap.Entry entry)
        {
        // The entry is the ack cache entry, not a data entry; it is cast to BinaryEntry because
        // applyRecord and assertRecord need its BackingMapManagerContext to reach the destination
        // caches.
        BinaryEntry entryAck = (BinaryEntry) entry;
        AckKey keyAck      = (AckKey) entryAck.getKey();

        // validate partitions match and update the partition stream if appropriate
        Result result = validatePartitionStream(entryAck);

        // Only an ACCEPTED validation leads to applying; a STALE result is returned as built,
        // without a last ack being set on it.
        if (result.getAction() == ReplicateAckMessage.Action.ACCEPTED)
            {
            // The status is present here because validatePartitionStream stores a
            // PartitionStreamStatus in the ack entry on every path that returns ACCEPTED.
            PartitionStreamStatus status   = (PartitionStreamStatus) entryAck.getValue();
            long                  nLastAck = status.getLastAck();

            PartitionAwareLong keyRec = m_key;

            if (CacheFactory.isLogEnabled(9))
                {
                CacheFactory.log(String.format("partition %d| Applying record id %s. Last ack'ed id %d",
                                               keyRec.getPartitionId(), keyRec.getLong(), nLastAck),
                                 9);
                }

            // Record ids must rise strictly past the last ack. For example, with last ack 41 a
            // record 42 is applied and the ack becomes 42, while a redelivered 42 or an older 40
            // is skipped; after a new stream id resets the ack to -1, record 0 is applied.
            if (nLastAck < keyRec.getLong())
                {
                // The record is applied before the ack is advanced, so an exception from
                // applyRecord leaves the stored last ack unchanged.
                applyRecord(entryAck.getContext(), keyAck);
                status.setLastAck(keyRec.getLong());
                // The status was mutated in place, so it must be set back on the entry for the new
                // last ack to be stored in the ack cache.
                entryAck.setValue(status);
                return result.setLastAck(keyRec.getLong());
                }
            else
                {
                if (CacheFactory.isLogEnabled(9))
                    {
                    // For a skipped record, at log level 9 only, it checks that every key of the
                    // record is present in its cache.
                    assertRecord(entryAck.getContext(), nLastAck);
                    }

                // A skipped record reports the stored last ack rather than the record id, so the
                // sender learns how far this side has already applied.
                return result.setAction(ReplicateAckMessage.Action.SKIPPED).setLastAck(nLastAck);
                }
            }

        return result;
        }

    /**
     * Validate the {@link PartitionStreamId} of this message with one currently in the ack cache
     *
     * @param entry  representing the ack cache
     * @return the {@link Result} of the validation
     */
    protected Result validatePartitionStream(Map.Entry entry)
        {
        // Reads the current ack cache entry and compares its stored stream id with m_streamId, the
        // id carried by the message.
        BinaryEntry entryAck           = (BinaryEntry) entry;
        AckKey  keyAck           = (AckKey) entryAck.getKey();
        PartitionStreamStatus  statusLocal      = (PartitionStreamStatus) entryAck.getValue();
        PartitionStreamId    streamIdMsgSrc = m_streamId;

        // No status yet means the first message for this source partition and local partition; the
        // message's stream id is adopted and the message is accepted.
        if (statusLocal == null)
            {
            CacheFactory.log(String.format("partition %d|ReplicateRequest received from %s for new partition",
                                           keyAck.getPartitionId(), keyAck.getSourceParticipant()),
                             7);

            statusLocal = new PartitionStreamStatus();
            statusLocal.setPartitionStreamId(streamIdMsgSrc);
            entryAck.setValue(statusLocal); // populate the ack cache entry

            return new Result().setAction(ReplicateAckMessage.Action.ACCEPTED);
            }
        else
            {
            PartitionStreamId streamIdLocal = statusLocal.getPartitionStreamId();

            // The same primary id means the same stream, so only the secondary ids decide whether
            // the message is current, newer or stale.
            if (streamIdMsgSrc.getPrimaryId() == streamIdLocal.getPrimaryId())
                {
                int nSrcSecondaryId = streamIdMsgSrc.getSecondaryId();
                int nLocalSecondaryId = streamIdLocal.getSecondaryId();

                if (nSrcSecondaryId == nLocalSecondaryId)
                    {
                    return new Result().setAction(ReplicateAckMessage.Action.ACCEPTED);
                    }
                else if (nSrcSecondaryId > nLocalSecondaryId)
                    {
                    // A higher secondary id from the source is adopted, while the stored last ack
                    // is kept. For example, local 3 and message 5 leave the stored secondary id at
                    // 5 and the same last ack.
                    CacheFactory.log(String.format(
                            "partition %d|ReplicateRequest received from %s. Source secondary id %d > local secondary id %d. Update end point.",
                            keyAck.getPartitionId(), keyAck.getSourceParticipant(), nSrcSecondaryId, nLocalSecondaryId),
                            7);

                    // update the ack entry with the new stream coordinates
                    streamIdLocal.setSecondaryId(nSrcSecondaryId);
                    // streamIdLocal is part of statusLocal, so the changed secondary id is stored
                    // by setting statusLocal back on the entry.
                    entryAck.setValue(statusLocal);

                    return new Result().setAction(ReplicateAckMessage.Action.ACCEPTED);
                    }
                else
                    {
                    // A lower secondary id than the stored one marks an older sender; the ack
                    // entry is left untouched and nothing is applied.
                    CacheFactory.log(String.format(
                            "partition %d|ReplicateRequest received from %s. Source secondary id %d < local secondary id %d. Rejecting request.",
                            keyAck.getPartitionId(), keyAck.getSourceParticipant(), nSrcSecondaryId, nLocalSecondaryId),
                            7);

                    return new Result().setAction(ReplicateAckMessage.Action.STALE);
                    }
                }
            // new stream id
            else
                {
                // A different primary id starts a new stream; the stored id is replaced and the
                // last ack is reset to -1, so that the next record id of 0 or more passes the
                // check in process.
                CacheFactory.log(String.format(
                        "partition %d|ReplicateRequest received from %s with a new stream id.",
                        keyAck.getPartitionId(), keyAck.getSourceParticipant()), 7);

                // reset the stream id and the last ack reflecting the source partition coordinates
                statusLocal.setPartitionStreamId(streamIdMsgSrc);
                statusLocal.setLastAck(-1L);
                entryAck.setValue(statusLocal);

                return new Result().setAction(ReplicateAckMessage.Action.ACCEPTED);
                }
            }
        }

    /**
     * Apply the record modifications.
     *
     * @param ctx    cache context
     * @param keyAck ack key
     */
    protected void applyRecord(BackingMapManagerContext ctx, AckKey keyAck)
        {
        // Groups the change records by destination cache name; the map is handed to the resolver
        // wrapped unmodifiable, so it cannot add or remove caches.
        Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords = new HashMap<>();

        for (JournalRecordEntry entryRecord : m_record.getEntrySet())
            {
            String sCache = entryRecord.getDestCacheName();
            BackingMapContext bmCtx = ctx.getBackingMapContext(sCache);

            if (bmCtx == null)
                {
                // An unknown destination cache aborts the whole record with an unchecked exception
                // before any change is resolved or written.
                throw new IllegalStateException(String.format("Cache '%s' has not been created", sCache));
                }
            else
                {
                // A null backing map entry means the key does not belong to the partition this
                // processor was sent to, which is reported with both partition ids.
                BinaryEntry entryCache = (BinaryEntry) bmCtx.getBackingMapEntry(entryRecord.getBinaryKey());

                if (entryCache == null)
                    {
                    // the key belongs to a partition other than the one this processor was targeted to
                    throw new IllegalStateException(String.format("Key for cache '%s' belongs in partition %d but this processor was targeted to partition %d", sCache,
                                                                       ctx.getKeyPartition(entryRecord.getBinaryKey()),
                                                                       keyAck.getPartitionId()));
                    }
                else
                    {
                    // The journal entry gets this context so that FederatedChangeRecord.setValue
                    // can convert new values through its value-to-internal converter.
                    entryRecord.setContext(ctx);
                    // The map values are declared as Iterable, so a raw cast is needed to add to
                    // the set created below for each new cache.
                    Set<ChangeRecord<Object, Object>> setFederation = (Set) mapRecords.get(sCache);

                    if (setFederation == null)
                        {
                        setFederation = new HashSet<>();
                        mapRecords.put(sCache, setFederation);
                        }
                    
                    // Passing false marks a remote change: finalizeChange then also sets the
                    // journal record's expiry on the local entry, and setValue keeps the change's
                    // source decoration.
                    setFederation.add(new FederatedChangeRecord<Object, Object>(entryRecord, entryCache, false));
                    }
                }
            }
        
        // Every record applied here uses the REMOTE conflict type when looking up the resolver on
        // the scheme's manager.
        Conflict.Type  eventType = Conflict.Type.REMOTE;

        FederatedScheme.Manager manager  = (FederatedScheme.Manager) ctx.getManager();
        ConflictResolver        resolver = manager.getConflictResolver(eventType);

        // With no resolver, no record is rejected or replaced, so finalizeChange writes each
        // journal value to its local entry as received.
        if (resolver != null)
            {
            resolver.resolve(new FederatedConflict(Collections.unmodifiableMap(mapRecords), eventType));
            }

        // apply the resolved changes to the local entries
        for (Iterable<ChangeRecord<Object, Object>> itr : mapRecords.values())
            {
            // Each change record is finalized whether or not a resolver ran; a rejected one
            // restores the local entry's original value, any other writes the resolved modified
            // value.
            for (ChangeRecord<Object, Object> changeRecord : itr)
                {
                ((FederatedChangeRecord) changeRecord).finalizeChange();
                }
            }
        }

    /**
     * Assert that every key of the record is present in its cache.
     *
     * @param ctx       cache context
     * @param nLastAck  the last acknowledged record id
     */
    protected void assertRecord(final BackingMapManagerContext ctx, final long nLastAck)
        {
        // Base.azzert fails with a message naming the key, last ack, record id, local partition
        // and cache when a key of the record is absent.
        PartitionAwareLong key = m_key;

        for (JournalRecordEntry entryRecord : m_record.getEntrySet())
            {
            String sCache = entryRecord.getDestCacheName();
            // The journal entry needs the context before its key can be rendered in the assertion
            // message.
            entryRecord.setContext(ctx);
            BinaryEntry entryCache = (BinaryEntry) ctx.getBackingMapContext(sCache).getBackingMapEntry(entryRecord.getBinaryKey());
            Base.azzert(entryCache.isPresent(),
                        String.format("Key '%s' not found; last ack: %d, record id: %d, local partition id: %d, cache name: %s",
                                      entryRecord.getKey(), nLastAck, key.getLong(), key.getPartitionId(), sCache));
            }
        }

    // ----- ExternalizableLite methods ------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // Fields must be read in the same order writeExternal writes them: key, record, source
        // participant, stream id.
        m_key         = (PartitionAwareLong) ExternalizableHelper.readObject(in);
        m_record      = (JournalRecord) ExternalizableHelper.readObject(in);
        m_sSrcParticipant = ExternalizableHelper.readUTF(in);
        m_streamId    = (PartitionStreamId) ExternalizableHelper.readObject(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeObject(out, m_key);
        ExternalizableHelper.writeObject(out, m_record);
        ExternalizableHelper.writeUTF(out, m_sSrcParticipant);
        ExternalizableHelper.writeObject(out, m_streamId);
        }

    // ----- PortableObject methods ----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // The POF indexes 0 to 3 must match those used in writeExternal(PofWriter).
        m_key         = (PartitionAwareLong) in.readObject(0);
        m_record      = (JournalRecord) in.readObject(1);
        m_sSrcParticipant = in.readString(2);
        m_streamId    = (PartitionStreamId) in.readObject(3);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeObject(0, m_key);
        out.writeObject(1, m_record);
        out.writeString(2, m_sSrcParticipant);
        out.writeObject(3, m_streamId);
        }

    // ----- Object methods ------------------------------------------------

    @Override
    public String toString()
        {
        // Only the record key and source participant are shown; the record and stream id are left
        // out.
        return "ApplyProcessor{" +
               "key=" + m_key +
               ", SrcParticipant=" + m_sSrcParticipant +
               '}';
        }

    // ----- inner class: Result --------------------------------------------

    /**
     * Result of the {@link ApplyProcessor}.
     */
    public static class Result
            implements ExternalizableLite, PortableObject
        {
        // ----- ExternalizableLite methods --------------------------------

        @Override
        public void readExternal(DataInput in)
                throws IOException
            {
            // The action is read before the last ack, matching the order in writeExternal.
            m_action  = (ReplicateAckMessage.Action) ExternalizableHelper.readObject(in);
            m_nLastAck = in.readLong();
            }

        @Override
        public void writeExternal(DataOutput out)
                throws IOException
            {
            ExternalizableHelper.writeObject(out, m_action);
            out.writeLong(m_nLastAck);
            }

        // ----- PortableObject methods ------------------------------------

        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            m_action  = (ReplicateAckMessage.Action) in.readObject(0);
            m_nLastAck = in.readLong(1);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeObject(0, m_action);
            out.writeLong(1, m_nLastAck);
            }

        // ----- Result methods --------------------------------------------


        /**
         * Set the {@link com.tangosol.internal.federation.protocol.ReplicateAckMessage.Action} taken by the processor
         *
         * @param action  the {@link com.tangosol.internal.federation.protocol.ReplicateAckMessage.Action}
         * @return  the result (for method chaining)
         */
        public Result setAction(ReplicateAckMessage.Action action)
            {
            // Returns this so process and validatePartitionStream can build a Result in one
            // expression, such as setAction(...).setLastAck(...).
            m_action = action;
            return this;
            }

        /**
         * Get the {@link com.tangosol.internal.federation.protocol.ReplicateAckMessage.Action} taken by the processor
         *
         * @return  the {@link com.tangosol.internal.federation.protocol.ReplicateAckMessage.Action}
         */
        public ReplicateAckMessage.Action getAction()
            {
            return m_action;
            }

        /**
         * @param nLastAck  the last acknowledged record id
         * @return  the result (for method chaining)
         */
        public Result setLastAck(long nLastAck)
            {
            this.m_nLastAck = nLastAck;
            return this;
            }

        /**
         * @return  the last acknowledged record id
         */
        public long getLastAck()
            {
            return m_nLastAck;
            }

        // ----- data members ----------------------------------------------

        /**
         * Action taken by the {@link ApplyProcessor}
         */
        private ReplicateAckMessage.Action m_action;

        /**
         * The last record acknowledged
         */
        private long m_nLastAck;
        }

    // ----- data members --------------------------------------------------

    /**
     * The record key
     */
    private PartitionAwareLong m_key;

    /**
     * The {@link JournalRecord} to apply
     */
    private JournalRecord m_record;

    /**
     * Stream id
     */
    private PartitionStreamId m_streamId;

    /**
     * Source participant
     */
    private String m_sSrcParticipant;
    }
