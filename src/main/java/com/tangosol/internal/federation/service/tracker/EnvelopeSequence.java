package com.tangosol.internal.federation.service.tracker;

import com.tangosol.internal.federation.service.FederatedCacheControl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the initial and latest committed envelope identifiers per partition.
 */
public class EnvelopeSequence
    {
    /**
     * Construct instance.
     *
     * @param control  owning federation service control
     */
    public EnvelopeSequence(FederatedCacheControl control)
        {
        f_control     = control;
        }

    /**
     * Get the latest committed envelope identifier for a partition.
     *
     * @param nPid  the partition identifier
     *
     * @return  the envelope identifier, or -1 if none has been committed
     */
    public long getLatestCommitted(int nPid)
        {
        AtomicLong atomic = f_mapEnvelopeCommitted.get(nPid);
        // -1 means nothing has been committed for this partition, or it was cleared by
        // clearPartition.
        return atomic == null ? -1 : atomic.get();
        }

    /**
     * Advance the last committed envelope identifier for a partition provided the
     * new identifier is greater than the current.
     *
     * @param nPid  the partition identifier
     * @param nId   the committed envelope identifier
     */
    public void advanceLatestCommitted(int nPid, long nId)
        {
        AtomicLong atomic = f_mapEnvelopeCommitted.get(nPid);

        if (atomic == null)
            {
            // A new holder starts at -1, so any real committed id will advance it.
            AtomicLong atomicNew = new AtomicLong(-1);
            // Another thread may have inserted a holder first. putIfAbsent returns that holder,
            // and it is used so that neither update is lost.
            atomic =  f_mapEnvelopeCommitted.putIfAbsent(nPid, atomicNew);

            if (atomic == null)
                {
                atomic = atomicNew;
                }
            }

        long lCurrent;
        do
            {
            // The value only ever moves forward. The loop exits once it is already at least nId,
            // and retries if another thread changed it in between. For example, with current 7,
            // nId 5 leaves 7 and nId 9 sets 9.
            lCurrent = atomic.get();
            } while (lCurrent < nId && !atomic.compareAndSet(lCurrent, nId));
        }

    /**
     * Get the initial envelope identifier for a partition.
     *
     * @param nPid  partition identifier
     *
     * @return the initial envelope identifier
     *
     * @throws IllegalStateException if no identifier has been set for the partition
     */
    public long getInitialEnvelopeId(int nPid)
        {
        Long L = f_mapInitialEnvelopeId.get(nPid);

        if (L == null)
            {
            // There is no default value. Callers must call setInitialEnvelopeId first.
            throw new IllegalStateException("No prior journal record id generated for partition " + nPid);
            }

        return L;
        }

    /**
     * Save the initial envelope identifier for a partition.
     *
     * @param nPid  partition identifier
     * @param nId   envelope
     */
    public void setInitialEnvelopeId(int nPid, long nId)
        {
        // Overwrites any earlier value for the partition.
        f_mapInitialEnvelopeId.put(nPid, nId);
        }

    /**
     * Remove the initial and latest committed envelope identifiers for a partition.
     *
     * @param nPid  partition id
     */
    public void clearPartition(int nPid)
        {
        // Both entries are dropped. A later advanceLatestCommitted recreates the holder at -1, and
        // getInitialEnvelopeId throws until the id is set again.
        f_mapInitialEnvelopeId.remove(nPid);
        f_mapEnvelopeCommitted.remove(nPid);
        }

    /**
     * Get a formatted textual description of the sequence's current state.
     *
     * @return verbose state
     */
    public String getVerboseState()
        {
        return String.format("Envelope Sequence%n" +
                            "----------------%n" +
                            "Initial ID (partition->value):%s%n" +
                            "Committed (partition->value): %s%n",
                            f_mapInitialEnvelopeId,
                            f_mapEnvelopeCommitted);
        }

    private final ConcurrentMap<Integer, Long> f_mapInitialEnvelopeId
            = new ConcurrentHashMap<Integer, Long>();

    private final ConcurrentMap<Integer, AtomicLong> f_mapEnvelopeCommitted
            = new ConcurrentHashMap<Integer, AtomicLong>();

    private final FederatedCacheControl f_control;
    }
