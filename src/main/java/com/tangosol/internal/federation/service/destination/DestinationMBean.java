package com.tangosol.internal.federation.service.destination;

import com.tangosol.net.management.annotation.Description;

/**
 * The DestinationController JMX standard MBean interface.
 * <p>
 * The statistics capture the out-going replication from the
 * source cluster to a destination participant.
 *
 */
@Description("Provides out-going replication statistics from a destination's perspective.")
public interface DestinationMBean {

    // ----- operations -------------------------------------------------------

    /**
     * Reset the statistics.
     */
    @Description("Reset the statistics.")
    public void resetStatistics();

    // ----- attributes -------------------------------------------------------

    /**
     * Return the sender name.
     *
     * @return the sender name
     */
    @Description("Return the sender name.")
    public String getName();

    /**
     * Return the configured send timeout.
     *
     * @return the send timeout
     */
    @Description("Return the configured send timeout.")
    public long getSendTimeoutMillis();

    /**
     * Return the Geo-Ip metadata.
     *
     * @return the Geo-Ip metadata
     */
    @Description("Return the Geo-Ip metadata.")
    public String getGeoIp();

    /**
     * Return the participant state.
     *
     * @return the state
     */
    @Description("Return the participant state.")
    public String getState();

    /**
     * Return the participant status.
     * 0 implies ok, 1 implies Warning, 2 implies Error.
     *
     * @return the status
     */
    @Description("Return the participant status. 0 implies ok, 1 implies Warning, 2 implies Error.")
    public int getStatus();

    /**
     * Return an error description.
     * This only returns a value if the sender is in an ERROR state.
     *
     * @return the error description
     */
    @Description("Return an error description. This only returns a value if the sender is in an ERROR state.")
    public String getErrorDescription();

    /**
     * The maximum bandwidth in megabits per second for sending replicate message.
     * A value of "-1" means the max-bandwidth is not specified.
     *
     * @return the maximum bandwidth
     *
     */
    @Description("The maximum bandwidth in megabits per second for sending replicate message. \"-1\" means the max-bandwidth is not specified.")
    public long getMaxBandwidth();

    /**
     * The 90-percentile value of the time (in milliseconds) it took to apply
     * the replication messages on the destination.
     *
     * @return 90-percentile value of the time taken to apply
     */
    @Description("The 90-percentile value of the time (in milliseconds) it took to apply the replication messages on the destination.")
    public long getMsgApplyTimePercentileMillis();

    /**
     * The 90-percentile value of the time (in milliseconds) the Journal Records
     * are in the Cache waiting to be replicated.
     *
     * @return 90-percentile value of time
     */
    @Description("The 90-percentile value of the time (in milliseconds) the Journal Records are in the Cache waiting to be replicated.")
    public long getRecordBacklogDelayTimePercentileMillis();

    /**
     * The 90-percentile value of the time (in milliseconds) taken by transmission
     * of replication messages and the corresponding ack messages over the network.
     *
     * @return 90-percentile value of time
     */
    @Description("The 90-percentile value of the time (in milliseconds) taken by transmission of replication messages "
           + "and the corresponding ack messages over the network.")
    public long getMsgNetworkRoundTripTimePercentileMillis();

    /**
     * The bytes sent per second.
     *
     * @return the bytes sent per second
     */
    @Description("The bytes sent per second.")
    public long getBytesSentSecs();

    /**
     * The messages sent per second.
     *
     * @return messages sent per second
     */
    @Description("The messages sent per second.")
    public long getMsgsSentSecs();

    /**
     * The current utilized bandwidth in megabits per second for sending replicate message.
     *
     * @return the current utilized bandwidth
     *
     */
    @Description("The current utilized bandwidth in megabits per second for sending replicate message.")
    public double getCurrentBandwidth();

    /**
     * The total number of bytes that were sent.
     *
     * @return the total bytes sent
     */
    @Description("The total number of bytes that were sent.")
    public long getTotalBytesSent();

    /**
     * The total number of cache entries that were sent.
     *
     * @return the total cache entries sent
     */
    @Description("The total number of cache entries that were sent.")
    public long getTotalEntriesSent();

    /**
     * The total number of journal records that were sent.
     * A Journal Record could consist of multiple cache entries that are
     * part of the same transaction.
     *
     * @return the total number of journal records sent
     */
    @Description("The total number of journal records that were sent. "
         + "A Journal Record could consist of multiple cache entries that are part of the same transaction.")
    public long getTotalRecordsSent();

    /**
     * The total number of replication messages that were sent.
     * A Replication message could contain multiple journal records.
     *
     * @return the total number of replication message sent
     */
    @Description("The total number of replication messages that were sent."
         + " A Replication message could contain multiple journal records.")
    public long getTotalMsgSent();

    /**
     * The total number of un-acked replication messages.
     *
     * @return the total number of un-acked replication message
     */
    @Description("The total number of un-acked replication messages.")
    public long getTotalMsgUnacked();
}
