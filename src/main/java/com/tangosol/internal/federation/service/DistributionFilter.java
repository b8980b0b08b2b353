package com.tangosol.internal.federation.service;

import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
 * An {@link EntryFilter} implementation to determine whether each entry it
 * evaluates is to be distributed to the target participant.
 *
 */
public class DistributionFilter
        implements EntryFilter
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create an {@link EntryFilter}.
     */
    public DistributionFilter(String sParticipant)
        {
        f_sTargetParticipant = sParticipant;
        // The local participant name is read once here, so every evaluation compares against this
        // captured value.
        f_sLocalParticipant  = Federation.getInstance().getLocalParticipant().getName();
        // The log check is done once, at level 9, and gates every message below, including those
        // logged at level 7. Changing the log level afterwards has no effect on this filter.
        f_fLog               = CacheFactory.isLogEnabled(9);
        }

    // ---- EntryFilter interface ------------------------------------------

    public boolean evaluateEntry(Map.Entry entry)
        {
        JournalRecordEntry entryJournalRecord = (JournalRecordEntry) entry;

        String sSrc   = entryJournalRecord.getSourceParticipant();
        boolean fDistributable;

        // The source participant must be set. With assertions disabled, a null source fails at the
        // equals call below instead.
        assert sSrc != null;

        // The local check comes first, so a target with the same name as the local participant is
        // still treated as local and distributed.
        if (sSrc.equals(f_sLocalParticipant))
            {
            // entry originated from this cluster, repeat to the destination
            fDistributable = true;

            if (f_fLog)
                {
                CacheFactory.log(String.format("Entry %s originated at local participant %s so it will be distributed to %s"
                                , entry.getKey(), f_sLocalParticipant, f_sTargetParticipant), 9);
                }
            }
        else if (sSrc.equals(f_sTargetParticipant))
            {
            // entry originated from the destination cluster
            fDistributable = false;

            if (f_fLog)
                {
                CacheFactory.log(String.format("Entry %s originated at target participant %s so it will not be distributed"
                        , entry.getKey(), f_sTargetParticipant), 7);
                }
            }
        else
            {
            // entry is not from this cluster, we only repeat if the destination cluster
            // is a known repeat target
            FederatedScheme.Manager manager = (FederatedScheme.Manager) entryJournalRecord.getContext().getManager();
            assert manager != null;

            String sDestCache = entryJournalRecord.getDestCacheName();
            // Requires metadata registered for both the destination cache and the target
            // participant. Either lookup returning null would fail the calls chained after it.
            FederatedCacheMetadata.ParticipantMetadata metadata = manager.getMetaData(sDestCache).
                                                                              getParticipantMetadata(f_sTargetParticipant);

            // should be sending if we are listed as a repeater
            fDistributable = metadata.isRepeater(f_sLocalParticipant);

            if (f_fLog)
                {
                CacheFactory.log(String.format("Entry %s originated from 3rd party identity %s; returning %s for local participant %s to forward this entry to participant %s"
                                , entry.getKey(), sSrc, fDistributable, f_sLocalParticipant, f_sTargetParticipant), 7);
                }
            }

        return fDistributable;
        }

    public boolean evaluate(Object o)
        {
        // Any object passed here must be a Map.Entry, and evaluateEntry further requires a
        // JournalRecordEntry; anything else throws ClassCastException.
        return evaluateEntry((Map.Entry) o);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the participant we are sending the entries to.
     */
    private final String f_sTargetParticipant;

    /**
     * The name of the local participant.
     */
    private final String f_sLocalParticipant;

    /**
     * A cached copy of the {@link CacheFactory#isLogEnabled(int)} value at construction.
     */
    private final boolean f_fLog;
    }
