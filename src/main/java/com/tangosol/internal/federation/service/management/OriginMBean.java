package com.tangosol.internal.federation.service.management;

import com.tangosol.net.management.annotation.Description;

/**
 * A management interface for the Origin class.
 */
@Description("Provides in-coming replication statistics from a Origin's perspective.")
public interface OriginMBean
    {
    /**
     * Reset the statistics.
     */
    @Description("Reset the statistics.")
    public void resetStatistics();

    /**
     * Get the 90-percentile value of the time, in milliseconds, it took to apply
     * the replication messages on the destination.
     *
     * @return The time in millis it took to apply the message.
     */
    @Description("The 90-percentile value of the time (in milliseconds) it took to apply the replication messages on "
                     + "the destination.")
    public long getMsgApplyTimePercentileMillis();

    /**
     * Get the 90-percentile value of the Journal Record backlog delay time.
     * This will give an indication of how much time the Journal Records are waiting
     * to be replicated after they've been added to the JournalRecordCache. This
     * is important to understand since the journal entries can be in the cache
     * for a while before they are actually replicated.
     *
     * @return The Journal Record queue delay time.
     */
    @Description("The 90-percentile value of the time (in milliseconds) the Journal Records are in the Cache waiting to"
                     + " be replicated.")
    public long getRecordBacklogDelayTimePercentileMillis();

    /**
     * Get the bytes received per second
     *
     * @return Bytes received per second
     */
    @Description("The bytes received per second.")
    public long getBytesReceivedSecs();

    /**
     * Get the messages received per second
     *
     * @return Number of Messages received per second.
     */
    @Description("The messages received per second.")
    public long getMsgsReceivedSecs();

    /**
     * Get the total amount of bytes received.
     *
     * @return Total number of bytes received.
     */
    @Description("The total number of bytes that were received.")
    public long getTotalBytesReceived();

    /**
     * Get the total number of cache entries that were received.
     *
     * @return The total number of entries received.
     */
    @Description("The total number of cache entries that were received.")
    public long getTotalEntriesReceived();

    /**
     * Get the total number of Journal Records that were received. A Journal Record
     * could consist of multiple cache entries that are part of the same transaction.
     *
     * @return Total Journal Records received.
     */
    @Description("The total number of journal records that were received. A Journal Record could consist of multiple "
                     + "cache entries that are part of the same transaction.")
    public long getTotalRecordsReceived();

    /**
     * Get the total number of replication message received. This would include
     * all types of replication messages. A Replication message could contain multiple
     * journal records.
     *
     * @return Total number of replication message received.
     */
    @Description("The total number of replication messages that were received. A Replication message could contain "
                     + "multiple journal records.")
    public long getTotalMsgReceived();

    /**
     * Get the total number of un-acked messages. This would include
     * all types of replication messages.
     *
     * @return Total number of un-acked messages received.
     */
    @Description("The total number of un-acked replication messages.")
    public long getTotalMsgUnacked();

    }
