package com.tangosol.internal.federation.service.management;

import com.tangosol.net.management.annotation.Description;

/**
 * Management interface for the FederatedCacheService MBean.
 */
@Description("FederatedCacheService MBean Interface.")
public interface FederatedCacheManagerMBean
    {
    /**
     * Returns the number of incoming replication messages currently being processed.
     *
     * @return the number of incoming replication messages currently being processed
     */
    @Description("Number of incoming replication messages currently being processed")
    public int getPendingApplyCount();

    /**
     * Attribute of the JournalRecordGCDaemon to get the average number
     * of Journal Records GC'ed per iteration.
     *
     * @return The number of Journal Records GC'ed per iteration.
     */
    @Description("Get the average number of JournalRecords GC'ed from the JournalCache per iteration in the "
                     + "JournalRecordGCDaemon since last reset.")
    public long getAverageRecordsGC();


    /**
     * Dump the state of the service to the log file.
     */
    @Description("Dump the state of the service to the log file")
    public void dumpState();

    /**
     * Retrieve total number of records in the journal cache. This includes
     * records that have not yet been replicated as well as records that are waiting
     * on an ack from the destination. Records that have been ack'ed are
     * removed from the journal cache either explicitly or are GC'ed (see <code>getAverageRecordsGC</code>).
     *
     * @return total number of journal records in the journal cache
     */
    @Description("Get the total number of journal records in the journal cache. A journal record may contain more "
                     + "than 1 journal entry.")
    public long retrieveTotalRecordsInJournalCache();
    }
