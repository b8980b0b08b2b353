package com.tangosol.internal.federation.service;

import com.oracle.common.base.Predicate;
import com.oracle.common.collections.PredicateIterator;
import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.coherence.federation.Conflict;
import com.tangosol.coherence.federation.ConflictResolver;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.conflict.FederatedConflict;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.JournalRecordHelper;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Builder;
import com.tangosol.util.ClassHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link EventInterceptor} that journals the changes made to
 * federated caches.
 *
 */
public class FederatedCacheInterceptor
        implements EventInterceptor
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct an {@link FederatedCacheInterceptor}.  This interceptor will
     * be called during transaction events, entry events and transfer events.
     */
    public FederatedCacheInterceptor(FederatedCacheComponent component)
        {
        f_control       = component.getFederatedCacheControl();
        // The filter is fetched once, so a different filter installed on the control later is not
        // seen by this interceptor.
        f_journalFilter = f_control.getJournalRecordFilter();
        }

    // ---- EventInterceptor interface -------------------------------------

    @Override
    public void onEvent(Event event)
        {
        // Events of any other type are ignored.
        if (event instanceof TransactionEvent)
            {
            onTransactionEvent((TransactionEvent) event);
            }
        else if (event instanceof EntryEvent)
            {
            onEnvelopeCacheRecordInserted((EntryEvent) event);
            }
        else if (event instanceof TransferEvent)
            {
            onPartitionEvent((TransferEvent) event);
            }
        }

    /**
     * Envelope cache has a record that is a key which resolves the journal cache for the partition.
     * Look up the record and activate the envelope.
     *
     * @param event  an {@link EntryEvent}
     */
    protected void onEnvelopeCacheRecordInserted(EntryEvent event)
        {
        f_control.onEnvelopeCacheRecordInserted(event.getEntrySet());
        }

    /**
     * Handle a {@link TransactionEvent} that was captured when a transaction is committing.
     *
     * @param event  {@link TransactionEvent}
     */
    @SuppressWarnings("unchecked")
    protected void onTransactionEvent(TransactionEvent event)
        {
        boolean fRemoteTxn;

        // Only COMMITTING transaction events are journaled; other transaction event types pass
        // through untouched.
        if (event.getType() == TransactionEvent.Type.COMMITTING)
            {
            // Runs the remaining interceptors first, so journaling happens only after they have
            // processed this event.
            event.nextInterceptor();

            Set<BinaryEntry>                setDeleted = new HashSet<>();
            Map<Integer, Set<BinaryEntry>>  map        = new HashMap<>();

            fRemoteTxn = false;

            for (BinaryEntry binEntry : event.getEntrySet())
                {
                String sCacheName = binEntry.getBackingMapContext().getCacheName();

                // A transaction touching the ack cache is treated as remote. Local conflict
                // resolution is then skipped for every partition in it, not only the one holding
                // the ack entry.
                fRemoteTxn |= sCacheName.equals(f_control.getAckCacheName());

                // Entries of internal caches are never journaled and never deleted here.
                if (!isInternalCache(sCacheName))
                    {
                    if (f_control.isJournalEnabled(binEntry))
                        {
                        // Entries are grouped by partition so that each partition gets at most one
                        // journal record per transaction.
                        int            nPid    = binEntry.getContext().getKeyPartition(binEntry.getBinaryKey());
                        Set<BinaryEntry> setEntry = map.get(nPid);

                        if (setEntry == null)
                            {
                            map.put(nPid, setEntry = new HashSet<>());
                            }

                        setEntry.add(binEntry);
                        }

                    // Marked entries are only collected here. They are removed after all journal
                    // records have been written, so the journal sees them before removal.
                    if (JournalRecordHelper.INSTANCE.isMarkedForDelete(binEntry))
                        {
                        setDeleted.add(binEntry);
                        }
                    }
                }

            JournalRecordHelper helper = JournalRecordHelper.INSTANCE;

            for (Map.Entry<Integer, Set<BinaryEntry>> mapEntry : map.entrySet())
                {
                Set<BinaryEntry> setEntries = mapEntry.getValue();
                if (!fRemoteTxn)
                    {
                    // Each set holds at least one entry because a set is created only when an
                    // entry is added, so next() cannot fail.
                    BackingMapManagerContext ctx = setEntries.iterator().next().getContext();

                    // perform our internal federated logic here
                    resolveLocalChanges(ctx, setEntries);
                    }

                // Only entries whose value actually changed are journaled. isValueChanged is
                // called reflectively by name, and any failure is rethrown unchecked, which aborts
                // the commit handling.
                PredicateIterator<BinaryEntry> iter = new PredicateIterator(
                        setEntries.iterator(),
                        new Predicate<BinaryEntry>()
                            {
                            @Override
                            public boolean evaluate(BinaryEntry binEntry)
                                {
                                try
                                    {
                                    if (!(Boolean) ClassHelper.invoke(binEntry, "isValueChanged", null))
                                        {
                                        return false;
                                        }

                                    return true;
                                    }
                                catch (Exception e)
                                    {
                                    throw Base.ensureRuntimeException(e);
                                    }
                                }
                            }
                        );

                Set<JournalRecordEntry> replicateEntries = new HashSet<>();
                Set<String>             setDestinations  = new HashSet<>();

                while (iter.hasNext())
                    {
                    final BinaryEntry   binEntry = iter.next();
                    JournalRecordEntry  jrEntry  = helper.instantiateJournalRecordEntry(binEntry);
                    // An empty destination set means no participant should receive this entry.
                    Set<String>         setDst   = f_journalFilter.evaluate(jrEntry);

                    // don't process any entry we aren't sourcing nor repeating.
                    if (!setDst.isEmpty())
                        {
                        replicateEntries.add(jrEntry);
                        setDestinations.addAll(setDst);
                        }
                    }  // end of while(iterator)

                // A partition whose entries have no destinations gets no journal record and no
                // envelope entry.
                if (!setDestinations.isEmpty())
                    {
                    Binary keyJR = addJournalRecord(mapEntry.getKey(), replicateEntries, setDestinations);

                    // Destinations are recorded against the journal key only after the record
                    // exists.
                    f_control.addDestinationsForJRKey(keyJR, setDestinations);
                    }
                }


            for (BinaryEntry binEntry : setDeleted)
                {
                // The removal is non-synthetic.
                binEntry.remove(false);
                }
            }
        }


    /**
     * Return true if the specified cache is one of the internal caches.
     *
     * @param sCacheName  the cache name
     *
     * @return true if the specified cache is an internal cache
     */
    protected boolean isInternalCache(String sCacheName)
        {
        return f_control.getInternalCacheNames().contains(sCacheName);
        }


    /**
     * For a given set of entries of a transaction in a partition, create a journal record
     * in the local journal cache and an associated entry in the envelope cache keyed by
     * the next sequential number of the partition.
     *
     * @param nPid             the partition ID
     * @param setEntry         Set of the {@link JournalRecordEntry}
     * @param setDestinations  the destinations of the journal record
     *
     * @return the binary key of the created journal record
     */
    protected Binary addJournalRecord(int nPid, Set<JournalRecordEntry> setEntry, Set<String> setDestinations)
        {
        // resolve the names of the journal and envelope caches
        String sJournalCache = f_control.getNameConverter().convert("JournalRecord");
        String sEnvCache     = f_control.getNameConverter().convert("Envelope");

        // setEntry is never empty here: the caller only reaches this when at least one entry
        // produced destinations.
        BackingMapManagerContext mgrCtx  = setEntry.iterator().next().getContext();
        BackingMapContext        ctxJR   = mgrCtx.getBackingMapContext(sJournalCache);
        BackingMapContext        ctxEnv  = mgrCtx.getBackingMapContext(sEnvCache);
        BinaryEntry              entryEnv;
        BinaryEntry              entryJournal;

        // Both caches must already exist in this service, otherwise the transaction fails rather
        // than losing the record.
        if (ctxJR == null)
            {
            throw new IllegalStateException(String.format("Cache %s does not exist", sJournalCache));
            }

        if (ctxEnv == null)
            {
            throw new IllegalStateException(String.format("Cache %s does not exist", sEnvCache));
            }

        JournalRecord record = JournalRecordHelper.INSTANCE.instantiateJournalRecord(setEntry);

        // create a JournalRecord and an envelope entry that contains the key for the JournalRecord.
        // every JournalRecord will have an associated entry in an Envelope cache.  Each envelope entry will be keyed by a sequential number
        // associated to the partition.

        JournalRecord.Key key    = new JournalRecord.Key(nPid, f_control.getPartitionVersionCounter(nPid), f_atomicTx.incrementAndGet());
        Binary            binKey = (Binary) ctxJR.getManagerContext().getKeyToInternalConverter().convert(key);

        entryJournal = (BinaryEntry) ctxJR.getBackingMapEntry(binKey);

        // The message includes partition ownership to help diagnose why the backing map entry
        // could not be obtained.
        if (entryJournal == null)
            {
            throw new IllegalStateException(String.format("Could not create a journal record %s; partition %s owned: %s; entry set in transaction: %s"
                    , key, nPid, f_control.isPartitionOwned(nPid), setEntry));
            }

        entryJournal.setValue(record);

        // The envelope cache keeps one record per partition, under the partition key, holding the
        // next envelope id to use.
        Binary partitionKey = (Binary) ctxJR.getManagerContext().getKeyToInternalConverter().convert(SimplePartitionKey.getPartitionKey(nPid));

        // Get a handle on the record that identifies a unique number for the partition,
        // the record's entry is the next available number for the partition.

        BinaryEntry partitionEntry = (BinaryEntry) ctxEnv.getBackingMapEntry(partitionKey);

        // An absent record means no envelope exists yet, so numbering starts at 1. For example, if
        // the stored value is 5, this record gets id 5 and 6 is written back. On first use, the
        // record gets id 1 and 2 is stored.
        long nEnvId = partitionEntry.isPresent() ? (long) partitionEntry.getValue() : 1L;

        // create a key that contains the partition and partition-unique long
        // value that allows for ordering of a JournalRecord and contains the JournalRecord.Key.
        PartitionAwareLong keyEnv = new PartitionAwareLong(nPid, nEnvId++);

        // insert a journal record entry into the Envelope cache.
        entryEnv = (BinaryEntry) ctxEnv.getBackingMapEntry(partitionEntry.getContext().getKeyToInternalConverter().convert(keyEnv));
        // The envelope value is the binary journal key, so walking envelope ids in order yields
        // journal records in creation order.
        entryEnv.updateBinaryValue(binKey);

        // update the record that tracks the current Envelope ID
        partitionEntry.setValue(nEnvId);

        // The Builder defers formatting the key and record until the trace actually needs the
        // text.
        if (JournalTrace.isEnabled())
            {
            JournalTrace.trace(JournalTrace.Event.JOURNAL_RECORD_CREATED, nPid, setDestinations.toString(), new Builder<String>()
                {
                public String realize()
                    {
                    return String.format("%s, %s", key, record);
                    }
                });
            }

        return binKey;
        }


    /**
     * Handle a {@link TransferEvent} for a partition.
     *
     * @param event  {@link TransferEvent}
     */
    protected void onPartitionEvent(TransferEvent event)
        {
        Map<String, Set<BinaryEntry>> map  = event.getEntries();
        int                           nPid = event.getPartitionId();

        // Every transfer event is logged at level 7, including types that are otherwise ignored.
        CacheFactory.log(String.format("partition %d|UEM:%s", nPid, event.getType().name()), 7);
        switch (event.getType())
           {
           case ARRIVED:
               JournalTrace.trace(JournalTrace.Event.PARTITION_ARRIVED, nPid, null, null);

               String                sJournalCache = f_control.getNameConverter().convert("JournalRecord");
               // A cache with no entries in the transfer yields an empty set, so
               // onPartitionArriving always receives three non-null sets.
               Set<BinaryEntry>      setJournal    = map.containsKey(sJournalCache) ? map.get(sJournalCache) : Collections.emptySet();

               String                sEnvelopeCache = f_control.getNameConverter().convert("Envelope");
               Set<BinaryEntry>      setEnv         = map.containsKey(sEnvelopeCache) ? map.get(sEnvelopeCache) : Collections.emptySet();

               String                sAckCache = f_control.getNameConverter().convert("Ack");
               Set<BinaryEntry>      setAck    = map.containsKey(sAckCache) ? map.get(sAckCache) : Collections.emptySet();

               // a partition has arrived at this member
               f_control.onPartitionArriving(nPid, setJournal, setEnv, setAck);

               break;
           }
       }


    /**
     * Resolve any conflicts detected locally.
     *
     * @param ctx          the current context
     * @param setEntries   the entries to resolve
     */
    protected void resolveLocalChanges(BackingMapManagerContext ctx, Set<BinaryEntry> setEntries)
        {
        Conflict.Type  eventType      = Conflict.Type.LOCAL;
        FederatedScheme.Manager manager = (FederatedScheme.Manager) ctx.getManager();
        ConflictResolver resolver       = manager.getConflictResolver(eventType);

        // Without a LOCAL resolver, local changes are journaled unresolved.
        if (resolver != null)
            {
            Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords = new HashMap<>();

            for (BinaryEntry entryCache : setEntries)
                {
                BackingMapContext                  bmCtx         = entryCache.getBackingMapContext();
                String                             sCache        = bmCtx.getCacheName();
                Set<ChangeRecord<Object, Object>>  setFederation = (Set<ChangeRecord<Object, Object>>) mapRecords.get(sCache);

                if (setFederation == null)
                    {
                    setFederation = new HashSet<>();
                    mapRecords.put(sCache, setFederation);
                    }

                // Records are grouped by cache name so the resolver sees one iterable per cache.
                setFederation.add(new FederatedChangeRecord<>(entryCache, entryCache, true));
                }

            // The map is unmodifiable, so the resolver cannot add or remove caches; it works on
            // the records themselves.
            resolver.resolve(new FederatedConflict(Collections.unmodifiableMap(mapRecords), eventType));

            for (Iterable<ChangeRecord<Object, Object>> itr : mapRecords.values())
                {
                for (ChangeRecord<Object, Object> changeRecord : itr)
                    {
                    FederatedChangeRecord record = (FederatedChangeRecord) changeRecord;

                    // Records are finalized only after the resolver has seen all of them.
                    record.finalizeChange();
                    }
                }
            }
        }


    /**
     * Return the {@link FederatedCacheControl} for this participant.
     *
     * @return the {@link FederatedCacheControl} for this participant
     */
    public FederatedCacheControl getControl()
        {
        return f_control;
        }

    // ---- data members ---------------------------------------------------

    /**
     * Field to hold the transaction sequence value.
     */
    private final AtomicLong f_atomicTx = new AtomicLong();

    /**
     * The {@link FederatedCacheControl} for this participant;
     */
    private final FederatedCacheControl f_control;

    /**
     * A filter that returns the set of federation targets, if any, for a given
     * journal record entry.
     */
    private final JournalRecordEntryFilter f_journalFilter;
    }
