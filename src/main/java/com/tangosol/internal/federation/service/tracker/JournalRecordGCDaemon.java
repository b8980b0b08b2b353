/*
 * Each second the daemon walks the per-partition participant trackers and, for every partition
 * this member owns, works out how far journal records may be removed. With active destinations the
 * bound comes from the smallest processed, sent and ack ids across them; when every known
 * destination is stopped or failed it comes from the partition's latest committed envelope id.
 * Removal is asynchronous: the ranged gc invokes a remove processor over explicit envelope keys,
 * while the two-argument gc removes the partition's journal records. Completion callbacks store
 * the new bound in f_mapLastGC, which the next pass reads, and the ranged gc also adds to the
 * federated cache manager's GC count.
 */
package com.tangosol.internal.federation.service.tracker;

import com.oracle.common.base.Continuation;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.EnvelopeRemoveProcessor;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus.ParticipantTracker;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Daemon;
import com.tangosol.util.Filter;
import com.tangosol.util.filter.AlwaysFilter;
import com.tangosol.util.filter.PartitionedFilter;
import com.tangosol.util.processor.AsynchronousProcessor;
import com.tangosol.util.processor.ConditionalRemove;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A JournalRecordGCDaemon is a {@link Daemon} that detects the lower bounds of
 * journal record envelope identifiers per-partition based on processing, sending, and
 * acknowledgement by the destinations.  It then GCs the Journal Records of
 * each owned partition up to that bound.
 */
public class JournalRecordGCDaemon
        extends Daemon
    {
    /**
     * Construct instance.
     *
     * @param control       controlling FCS
     * @param sName         Thread name
     */
    public JournalRecordGCDaemon(FederatedCacheControl control, String sName)
        {
        // The name becomes the daemon's thread name.
        super(sName);

        f_control      = control;
        }

    /**
     * Create the set of envelope keys for a partition in the inclusive range
     * from nStart to nEnd.
     */
    protected Set<PartitionAwareLong> instantiateKeySet(int nPid, long nStart, long nEnd)
        {
        // One key is built per id, so nStart 5 and nEnd 7 give three keys; when nStart is greater
        // than nEnd the loop never runs and the set is empty.
        Set<PartitionAwareLong> setKeys = new HashSet<PartitionAwareLong>();
        PartitionAwareLong      key;

        for (long nId = nStart; nId <= nEnd; nId++)
            {
            key = new PartitionAwareLong(nPid, nId);
            setKeys.add(key);
            }
        return setKeys;
        }

    /**
     * Asynchronously remove the envelopes of a partition in the inclusive range
     * from nStart to nEnd, recording nEnd as the last GC'ed id and counting the
     * removed ids on completion.
     */
    protected void gc(final int nPid, final long nStart, final long nEnd)
        {
        if (JournalTrace.isEnabled())
            {
            CacheFactory.log(String.format("partition %d|Executing GC for range %s - %s", nPid, nStart, nEnd), 7);
            }

        // The keys name each envelope in the range explicitly, so the set grows with the width of
        // the range.
        Set<PartitionAwareLong>  setKeys  = instantiateKeySet(nPid, nStart, nEnd);
        AsynchronousProcessor    agent    = f_control.instantiateProcessor(EnvelopeRemoveProcessor.INSTANCE, nPid, true,
                                                new Continuation()
                                                    {
                                                    @Override
                                                    public void proceed(Object result)
                                                        {
                                                        // put returns the bound stored before this removal
                                                        // finished, and only ids above both that bound and
                                                        // nStart - 1 are counted. With nStart 11, nEnd 20
                                                        // and a previous bound of 10, the count is 20 - 10 =
                                                        // 10. A previous bound of 15 gives 5, and a previous
                                                        // bound of 25 gives a negative value that is clamped
                                                        // to 0.
                                                        Long LPrev = f_mapLastGC.put(nPid,nEnd);
                                                        // count the ids that no earlier removal covered
                                                        f_control.getFederatedCacheManager().incrementJRecordsGCedCount(
                                                                Math.max(0, nEnd - Math.max(nStart - 1, LPrev == null ? 0 : LPrev)));
                                                        }
                                                    },
                                                new Continuation<Throwable>()
                                                    {
                                                    @Override
                                                    public void proceed(Throwable t)
                                                        {
                                                        // Failures are only logged, and f_mapLastGC keeps
                                                        // its old value, so the same range is chosen again
                                                        // on a later pass if the trackers still allow it.
                                                        CacheFactory.log(t);
                                                        }
                                                    });

        // invokeAll returns without waiting for the result. The bound moves only when the callback
        // runs, so a later pass may compute a range that overlaps one still in progress.
        f_control.getEnvelopeCache().invokeAll(setKeys, agent);
        }

    /**
     * Asynchronously remove all journal records of a partition, recording nEnd
     * as the last GC'ed id on completion.
     */
    protected void gc(final int nPid, final long nEnd)
        {
        if (JournalTrace.isEnabled())
            {
            CacheFactory.log(String.format("partition %d|Executing GC for entries upto %s", nPid, nEnd), 7);
            }

        NamedCache                  cache        = f_control.getJournalRecordCache();
        // The set is filled with nPid alone, which limits the filter below to that one partition.
        PartitionSet                set          = f_control.instantiatePartitionSet();

        set.add(nPid);

        // Restricts the filter to this single partition. Every journal record in it is removed
        // regardless of nEnd; nEnd is only recorded as the new bound.
        Filter                      filter       = new PartitionedFilter(AlwaysFilter.INSTANCE, set);
        // ConditionalRemove with AlwaysFilter removes each entry the partitioned filter selects.
        AsynchronousProcessor       agent        = f_control.instantiateProcessor(new ConditionalRemove(AlwaysFilter.INSTANCE), nPid, true,
                                                new Continuation()
                                                    {
                                                    @Override
                                                    public void proceed(Object result)
                                                        {
                                                        // Unlike the ranged gc, this callback adds nothing
                                                        // to the manager's GC count.
                                                        f_mapLastGC.put(nPid,nEnd);
                                                        }
                                                    },
                                                new Continuation<Throwable>()
                                                    {
                                                    @Override
                                                    public void proceed(Throwable t)
                                                        {
                                                        CacheFactory.log(t);
                                                        }
                                                    });
        // Unlike the ranged gc, this runs against the journal record cache and selects entries by
        // filter rather than by key.
        cache.invokeAll(filter, agent);
        }

    @Override
    public void run()
        {
        // These are looked up once; the tracker map is then iterated again on every pass.
        Federation                        federation = Federation.getInstance();
        EnvelopeSequence                  sequence   = f_control.getEnvelopeSequence();
        Map<Integer, ParticipantTracker[]> mapPartitionTracker
                                                     = f_control.getReplicationStatus()
                                                            .getParticipantTrackerMap();

        while (!isStopping())
            {
            try
                {
                // One pass at most per second.
                Thread.sleep(1000);
                }
            catch (InterruptedException e)
                {
                // The interrupt flag is cleared, then the daemon is stopped and the thread leaves
                // run.
                Thread.interrupted();
                stop();

                return;
                }

            for (Map.Entry<Integer, ParticipantTracker[]> entry : mapPartitionTracker.entrySet())
                {
                if (isStopping())
                    {
                    // no point iterating through rest of set as we are stopping.
                    return;
                    }

                // The -1 values stay in place when no destination is active, which the checks
                // below rely on.
                long nProcessed = -1;
                long nSent      = -1;
                long nAck       = -1;
                int  nPid       = entry.getKey();

                if (f_control.isPartitionOwned(nPid))
                    {
                    Long LlastGC = f_mapLastGC.get(nPid);
                    // With no completed removal the bound is 0, so the first ranged GC starts at
                    // id 1.
                    long nLastGC = LlastGC == null ? 0 : LlastGC;

                    int cInactive = 0;
                    int cActive   = 0;

                    ParticipantTracker[] aTracker = entry.getValue();

                    // The array index is used as the participant index passed to findParticipant.
                    for (int i = 0; i < aTracker.length; i++)
                        {
                        String sParticipant = federation.findParticipant(i).getName();
                        DestinationController controller = f_control.getController(sParticipant);

                        // Participants without a controller count as neither active nor inactive.
                        if (controller == null)
                            {
                            continue;
                            }

                        if (controller.isStopped() || controller.isFailed())
                            {
                            cInactive++;
                            }
                        else
                            {
                            ParticipantTracker tracker = aTracker[i];

                            // The first active destination seeds the three values, and each later
                            // one can only lower them, so the slowest destination sets the bound.
                            // For example, processed 50 and 40, sent 45 and 30, and ack 45 and 28
                            // give 40, 30 and 28.
                            if (cActive == 0)
                                {
                                nProcessed = tracker.getLastProcessed();
                                nSent      = tracker.getLastSent();
                                nAck       = tracker.getAck();
                                }
                            else
                                {
                                nProcessed = Math.min(nProcessed, tracker.getLastProcessed());
                                nSent      = Math.min(nSent, tracker.getLastSent());
                                nAck       = Math.min(nAck, tracker.getAck());
                                }
                            cActive++;
                            }
                        }

                    // max id we can GC is the min of sent and ack
                    long nMaxGC = Math.min(nAck, nSent);

                    // When there are no controllers at all, both counts are 0 and control falls to
                    // the else branch, where the -1 processed value leads to continue.
                    if (cActive == 0 && cInactive > 0)
                        {
                        // all known destinations are stopped or failed; GC up to the latest committed id
                        long nLastCommitted = sequence.getLatestCommitted(nPid);
                        Long nCached        = f_mapDormant.get(nPid);

                        // The committed id must be positive and above the one already handled in
                        // this state, so repeated passes do not issue the same removal again.
                        if (nLastCommitted > 0 && (nCached == null || nCached < nLastCommitted))
                            {
                            gc(nPid, nLastCommitted);
                            // This is stored as soon as the call is made, without waiting for the
                            // asynchronous removal to finish.
                            f_mapDormant.put(nPid, nLastCommitted);
                            }
                        }
                    else
                        {
                        // This also covers the case where no active destination reported anything.
                        if (nProcessed < 1)
                            {
                            // nothing received yet

                            continue;
                            }

                        // For example, processed 40, sent and ack both 30, and last GC 10 give
                        // gc(nPid, 11, 40). Ids between 31 and 40 are removed even though they
                        // were not sent.
                        if (nSent == nAck && nProcessed > nSent && nProcessed > nLastGC)
                            {
                            // everything sent has been ack'ed, so GC up to the last processed id
                            if (JournalTrace.isEnabled())
                                {
                                CacheFactory.log(String.format("partition %d|processed=%d,sent=%d,ack=%d,lastGC=%d",
                                        nPid, nProcessed, nSent, nAck, nLastGC), 7);
                                }

                            gc(nPid, nLastGC + 1, nProcessed);
                            }
                        else if (nMaxGC > nLastGC)
                            {
                            // Reached when sent and ack differ or nothing newer was processed. For
                            // example, sent 30, ack 25 and last GC 10 give a limit of 25, so ids
                            // 11 to 25 are removed. Nothing happens until the limit passes the
                            // last bound.
                            if (JournalTrace.isEnabled())
                                {
                                CacheFactory.log(String.format("GC records that have been ack'ed partition %d|sent=%d,ack=%d,processed=%d,lastGC=%d",
                                                    nPid, nSent, nAck, nProcessed, nLastGC), 7);
                                }

                            // GC the ids that have been both sent and ack'ed
                            gc (nPid, nLastGC+1, nMaxGC);
                            }
                        }
                    }
                else
                    {
                    // Partitions this member no longer owns are skipped, and their f_mapLastGC
                    // entry is left as it is.
                    if (JournalTrace.isEnabled())
                        {
                        CacheFactory.log(String.format("partition %s|skipping GC as partition is no longer owned", nPid),
                                7);
                        }
                    }
                }
            }
        }

    // ---- data members ----------------------------------------------------

    private final FederatedCacheControl f_control;

    /**
     * Holds, per partition, the last committed id removed while every destination was inactive.
     * Only run reads and writes it.
     */
    private final Map<Integer, Long> f_mapDormant       = new HashMap<>();
    /**
     * Holds, per partition, the end of the most recent removal to complete. Completion callbacks
     * write it and run reads it, which is why it is a concurrent map.
     */
    private final ConcurrentMap<Integer, Long> f_mapLastGC = new ConcurrentHashMap<>();
    }
