package com.tangosol.internal.federation.service.management;

import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.internal.federation.protocol.ReplicateMessage;
import com.tangosol.internal.federation.util.StreamingPercentiles;
import com.tangosol.util.Base;

/**
 * Management aggregator for in-coming replication statistics from this origin
 * that are being received on the destination grid.
 */
public class Origin
        implements OriginMBean
    {
    /**
     * Constructs an instance of Origin.
     *
     * @param sParticipant  the origin participant name
     */
    public Origin(String sParticipant)
        {
        f_sSrcParticipant = sParticipant;
        }
    // ----- OriginMBean interface ------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetStatistics()
        {
        m_cTotalMsgsReceived       = 0;
        m_cTotalMsgsReplicated     = 0;
        m_cTotalJRecordsReceived   = 0;
        m_cTotalEntriesReceived    = 0;
        m_cTotalBytesReceived      = 0;
        m_cBytesReceivedSecs       = 0;
        m_cMsgsReceivedSecs        = 0;

        // The percentile trackers are reset together with the counters, so all statistics restart
        // from the same point. m_ldtStart is left alone, so the current one-second interval keeps
        // running.
        f_percentApplyTime.reset();
        f_percentBacklogDelayTime.reset();
        }

    /**
     * Update the statistics with the replicate message that has been received
     * from the origin.
     *
     * @param   request the replicate message request
     */
    public void updateStatsOnRequest(ReplicateMessage request)
        {
        // Roll the interval before adding, so the per-second counters only cover messages from the
        // current window.
        checkCurrentInterval();

        long cMsgLng = request.getMessageLength();

        m_cMsgsReceivedSecs       += 1;
        m_cBytesReceivedSecs      += cMsgLng;
        m_cTotalMsgsReceived      += 1;
        m_cTotalJRecordsReceived  += request.getRecordCount();
        m_cTotalEntriesReceived   += request.getEntryCount();
        m_cTotalBytesReceived     += cMsgLng;

        // The backlog delay is taken from the incoming request. The apply time is only known when
        // the ack is built (see updateStatsOnResponse).
        f_percentBacklogDelayTime.incrementCount(request.getBatchPendingMillis());
        }

    /**
     * Check to see if the current interval has ended. If so then start a new
     * one.
     */
    public void checkCurrentInterval()
        {
        // A window lasts at least 1000 ms and ends only when this method runs. The getters do not
        // call it, so after an idle period they still report the last window's values.
        if (Base.getSafeTimeMillis() - m_ldtStart >= 1000L)
            {
            // new interval
            m_cBytesReceivedSecs = 0;
            m_cMsgsReceivedSecs  = 0;
            // The new window starts from the current time, not from the old start plus 1000 ms, so
            // windows are not aligned to fixed one-second boundaries.
            m_ldtStart           = Base.getSafeTimeMillis();
            }
        }

    /**
     * Update the statistics with the response data and count the message as acked.
     *
     * @param   response  the replicate message response
     */
    public void updateStatsOnResponse(ReplicateAckMessage response)
        {
        m_cTotalMsgsReplicated += 1;
        f_percentApplyTime.incrementCount(response.getApplyDurationMillis());
        }


    /**
     * Get the origin participant name.
     *
     * @return the origin participant name
     */
    public String getOriginParticipant()
        {
        return f_sSrcParticipant;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMsgApplyTimePercentileMillis()
        {
        // Reports the upper bound that StreamingPercentiles gives for the 90th percentile of apply
        // times.
        return f_percentApplyTime.getPercentileUpperbound(90);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRecordBacklogDelayTimePercentileMillis()
        {
        return f_percentBacklogDelayTime.getPercentileUpperbound(90);
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getBytesReceivedSecs()
        {
        return m_cBytesReceivedSecs;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMsgsReceivedSecs()
        {
        return m_cMsgsReceivedSecs;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalBytesReceived()
        {
        return m_cTotalBytesReceived;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalEntriesReceived()
        {
        return m_cTotalEntriesReceived;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalRecordsReceived()
        {
        return m_cTotalJRecordsReceived;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalMsgReceived()
        {
        return m_cTotalMsgsReceived;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalMsgUnacked()
        {
        // Messages received but not yet acked. Both counters are zeroed together by
        // resetStatistics.
        return Math.max(0, m_cTotalMsgsReceived - m_cTotalMsgsReplicated);
        }

    // ----- data members ---------------------------------------------------

    /**
     * Bytes received in this interval.
     */
    private long m_cBytesReceivedSecs = 0;

    /**
     * Messages received in this interval.
     */
    private long m_cMsgsReceivedSecs = 0;

    /**
     * The start of this interval in millis.
     */
    private long m_ldtStart = Base.getSafeTimeMillis();

    /**
     * The total msgs that have been received.
     */
    private long m_cTotalMsgsReceived = 0;

    /**
     * The total replication msgs that have been acked.
     */
    private long m_cTotalMsgsReplicated = 0;

    /**
     * The total records that have been received.
     */
    private long m_cTotalJRecordsReceived = 0;

    /**
     * The total entries that have been received.
     */
    private long m_cTotalEntriesReceived = 0;

    /**
     * The total bytes that have been received.
     */
    private long m_cTotalBytesReceived = 0;

    /**
     * The Source Participant
     */
    private final String f_sSrcParticipant;

    /**
     * The message apply time percentile value.
     */
    private final StreamingPercentiles f_percentApplyTime = new StreamingPercentiles(0L, 500L);


    /**
     * The record backlog delay time percentile value.
     */
    private final StreamingPercentiles f_percentBacklogDelayTime = new StreamingPercentiles(0L, 1000L);
    }
