package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.SafeHashSet;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Metadata information for a given cache.
 */
public class FederatedCacheMetadata
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a {@link FederatedCacheMetadata}.
     */
    public FederatedCacheMetadata(String sCacheName)
        {
        f_sCacheName = sCacheName;
        }

    // --- accessor methods ------------------------------------------------

    /**
     * Return the name of the cache.
     *
     * @return the name of the cache
     */
    public String getCacheName()
        {
        return f_sCacheName;
        }

    /**
     * Add all of senders and repeaters in a {@link ParticipantMetadata} to
     * the FederatedCacheMetadata.
     *
     * @param sParticipant  a participant that we have metadata info for
     * @param metadata  the metadata associated with entries from that Participant
     */
    public void addParticipantMetadata(String sParticipant, ParticipantMetadata metadata)
        {
        Map<String, FederatedCacheMetadata.ParticipantMetadata> map      = f_mapParticipantMetadata;
        ParticipantMetadata                                     existing = map.putIfAbsent(sParticipant, metadata);

        if (existing == null)
            {
            existing = metadata;
            // The first metadata for a participant is stored by reference, not copied. Later
            // additions are merged into that same instance, so the caller's object is mutated by
            // them.
            map.put(sParticipant, metadata);
            }
        else
            {
            CacheFactory.log(String.format("Merging sender data for %s; existing: %s, new: %s", sParticipant, existing, metadata)
                    , 7);

            // Merging takes the union of senders and repeaters, so duplicates collapse and nothing
            // is ever removed.
            existing.getSenders().addAll(metadata.getSenders());

            existing.getRepeaters().addAll(metadata.getRepeaters());
            }

        Federation  federation = Federation.getInstance();
        Participant local      = federation.getLocalParticipant();

        Participant target = federation.findParticipant(sParticipant);

        // A participant becomes a target only if it is known, is not the local participant, and
        // lists the local participant as a sender or repeater.
        if (target != null && target != local && (existing.isSender(local.getName())))
            {
            // the local participant sends to the target; add the target to the
            // set of targets, retrying until the update succeeds
            BitSet setExisting;
            BitSet setNew;

            do
                {
                // Copy-on-write: a new BitSet is built and swapped in with compareAndSet, retrying
                // if another thread swapped first. A published BitSet is therefore never changed
                // by this class, and bits are only ever added, never cleared.
                setExisting = f_atomicTargets.get();
                setNew      = new BitSet();
                setNew.or(setExisting);
                setNew.set(target.getId());
                }
            while(!f_atomicTargets.compareAndSet(setExisting, setNew));
            }
        }

    /**
     * Return a {@link BitSet} of the identifiers of {@link Participant}s that this
     * local participant identifies as active targets.
     *
     * @return  a {@link BitSet} of the identifiers of {@link Participant}s that this
     *          local participant identifies as active targets
     */
    public BitSet getTargetParticipants()
        {
        // This is the shared published instance; callers must treat it as read-only, since
        // changing it would bypass the compareAndSet update.
        return f_atomicTargets.get();
        }


    /**
     * Return the {@link ParticipantMetadata} for the specified participant
     * detailing the participants receiver cache and all participants identified
     * as senders or repeaters of that cache.
     *
     * @param sParticipant  a participant name
     *
     * @return the {@link ParticipantMetadata}
     */
    public ParticipantMetadata getParticipantMetadata(String sParticipant)
        {
        // Returns null for a participant that has never been added.
        return f_mapParticipantMetadata.get(sParticipant);
        }


    // ---- Object interface -----------------------------------------------

    @Override
    public String toString()
        {
        return "FederatedCacheMetadata{"
                + "f_sCacheName='" + f_sCacheName + '\''
                + ", f_mapParticipantMetadata=" + f_mapParticipantMetadata
                + '}';
        }


    // ---- inner class: ParticipantMetadata -------------------------------

    /**
     * Metadata for the participant for a given cache.
     */
    public static class ParticipantMetadata
        {
        // ----- constructors ---------------------------------------------

        /**
         * Create a {@link ParticipantMetadata}.
         *
         * @param sCache               the cache to write to
         * @param setSenders           a set of participants that send to the local participant
         * @param setRepeaters         a set of participants that repeat records for the local participant
         */
        public ParticipantMetadata(String sCache, Set<String> setSenders, Set setRepeaters)
            {
            m_sDestinationCache = sCache;
            // The argument sets are copied into fresh sets, so later changes to them are not seen
            // here, and merges never touch the caller's sets.
            m_setSenders        = new SafeHashSet();
            m_setRepeaters      = new SafeHashSet();

            m_setSenders.addAll(setSenders);
            m_setRepeaters.addAll(setRepeaters);
            }

        /**
         * Return the name of the cache to write to.
         *
         * @return the name of the cache to write to
         */
        public String getDestinationCache()
            {
            return m_sDestinationCache;
            }

        /**
         * Return the set of participants that send records to the local participant for this cache.
         *
         * @return the set of participants that send records to the local participant for this cache
         */
        public Set<String> getSenders()
            {
            return m_setSenders;
            }

        /**
         * Return the set of participants that the local participant might repeat for this cache.
         *
         * @return the set of participants that the local participant might repeat for this cache.
         */
        public Set<String> getRepeaters()
            {
            return m_setRepeaters;
            }

        /**
         * Return true if the specified participant is a sender or repeater
         * that might send records to the local participant for this cache.
         *
         * @param sParticipant  a participant name
         *
         * @return true if the participant might send records to the local
         *         participant for this cache
         */
        public boolean isSender(String sParticipant)
            {
            // Repeaters also count as senders.
            return m_setSenders.contains(sParticipant) || isRepeater(sParticipant);
            }

        /**
         * Return true if the specified participant is a repeater that might
         * send records to the local participant for this cache.
         *
         * @param sParticipant  a participant name
         *
         * @return true if the participant might send records to the local
         *         participant for this cache
         */
        public boolean isRepeater(String sParticipant)
            {
            return m_setRepeaters.contains(sParticipant);
            }


        // ---- Object interface -------------------------------------------

        @Override
        public String toString()
            {
            return "ParticipantMetadata{"
                    + "m_sDestinationCache='" + m_sDestinationCache + '\''
                    + ", m_setSenders=" + m_setSenders
                    + ", m_setRepeaters=" + m_setRepeaters
                    + '}';
            }

        // ---- data members -----------------------------------------------

        /**
         * The name of the destination cache.
         */
        private String m_sDestinationCache;

        /**
         * The set of senders.
         */
        private Set<String> m_setSenders;

        /**
         * The set of repeaters.
         */
        private Set<String> m_setRepeaters;
        }


    // ----- data members ---------------------------------------------------

    /**
     * The cache name.
     */
    private final String f_sCacheName;

    /**
     * The local participants set of targets.
     */
    private final AtomicReference<BitSet> f_atomicTargets = new AtomicReference(new BitSet());

    /**
     * The map of metadata for {@link Participant} names.
     */
    private final Map<String, ParticipantMetadata> f_mapParticipantMetadata = new ConcurrentHashMap<>();
    }
