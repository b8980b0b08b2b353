package com.tangosol.internal.federation.service.management;

import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.CacheFactory;

/**
 * An implementation of the FederatedCacheManagerMBean interface.
 */
public class FederatedCacheManager
        implements FederatedCacheManagerMBean
    {

    /**
     * Constructs an instance of FederatedCacheManager.
     *
     * @param  serviceControl  the service control for this management
     */
    public FederatedCacheManager(FederatedCacheControl serviceControl)
        {
        f_control = serviceControl;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAverageRecordsGC()
        {
        // Integer division, with a guard so there is no divide-by-zero before the first GC pass.
        // For example, 250 records over 4 iterations reports 62.
        return m_cTotalGCIters == 0 ? 0 : m_cTotalJRecordsGCed / m_cTotalGCIters;
        }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPendingApplyCount()
        {
        return f_control.getPendingApplyCount();
        }


    /**
     * {@inheritDoc}
     */
    @Override
    public void dumpState()
        {
        CacheFactory.log(f_control.getVerboseState());
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long retrieveTotalRecordsInJournalCache()
        {
        return f_control.getJournalRecordCache().size();
        }

    /**
     * Increment the journal records GC'ed count.
     * This will also increment the iteration count.
     *
     * @param cCount The number of journal records that were GC'ed.
     */
    public void incrementJRecordsGCedCount(long cCount)
        {
        // Every call counts as one GC iteration, even when cCount is 0, so the average in
        // getAverageRecordsGC is taken per call.
        m_cTotalGCIters += 1;
        m_cTotalJRecordsGCed += cCount;
        }

    // ----- data members --------------------------------------------------

    /**
     * The service control for this service management.
     */
    private final FederatedCacheControl f_control;

    /**
     * Cumulative total journal records that have been GC'ed as part of the
     * {@link com.tangosol.internal.federation.service.tracker.JournalRecordGCDaemon}
     */
    private volatile long m_cTotalJRecordsGCed = 0;


    /**
     * Cumulative total iterations that have been completed by the
     * {@link com.tangosol.internal.federation.service.tracker.JournalRecordGCDaemon}
     */
    private volatile long m_cTotalGCIters = 0;
    }
