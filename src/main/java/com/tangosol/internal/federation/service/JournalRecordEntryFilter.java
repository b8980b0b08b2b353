package com.tangosol.internal.federation.service;

import com.tangosol.coherence.config.scheme.FederatedScheme;
import com.tangosol.internal.federation.journal.JournalRecordEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Filter used to identify the destinations to which a {@link JournalRecordEntry} should be distributed.
 */
public class JournalRecordEntryFilter
    {
    /**
     * Constructs the filter for the specified destinations.
     *
     * @param control             the {@link FederatedCacheControl} for this filter
     * @param setDestinations     the set of destination participant names
     * @param sLocalParticipantName the name of the local participant
     */
    public JournalRecordEntryFilter(FederatedCacheControl control, Set<String> setDestinations, String sLocalParticipantName)
        {
        f_control = control;
        f_sLocalParticipantName = sLocalParticipantName;
        for (String sDest : setDestinations)
            {
            f_mapFilters.put(sDest, new DistributionFilter(sDest));
            }
        }

    /**
     * Evaluates the {@link JournalRecordEntry} entry and returns the set of destinations it should be distributed to.
     *
     * @param recordEntry the {@link JournalRecordEntry} to evaluate
     *
     * @return the set of destinations it should be distributed to.
     */
    public Set<String> evaluate(JournalRecordEntry recordEntry)
        {
        Set<String> setDestinations = new HashSet<>();
        FederatedScheme.Manager backingMapMgr = f_control.getBackingMapManager();

        for (Map.Entry<String, DistributionFilter> filterEntry : f_mapFilters.entrySet())
            {
            FederatedCacheMetadata.ParticipantMetadata metadata = backingMapMgr.getMetaData(recordEntry.getSourceCacheName())
                    .getParticipantMetadata(filterEntry.getKey());
            if (metadata != null && metadata.isSender(f_sLocalParticipantName)
                    && filterEntry.getValue().evaluate(recordEntry))
                {
                setDestinations.add(filterEntry.getKey());
                }
            }

        return setDestinations;
        }

    /**
     * Returns the {@link DistributionFilter} for the specified participant.
     *
     * @param sParticipant  the participant name
     *
     * @return the filter for the participant, or null if there is none
     */
    public DistributionFilter getDistributionFilter(String sParticipant)
        {
        return f_mapFilters.get(sParticipant);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The {@link FederatedCacheControl} to evaluate against.
     */
    protected final FederatedCacheControl f_control;

    /**
     * The name of the local participant.
     */
    protected final String f_sLocalParticipantName;

    /**
     * Map of filters by participant name.
     */
    protected final Map<String, DistributionFilter> f_mapFilters = new HashMap<>();
    }
