package com.tangosol.internal.federation.util;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.Builder;

/**
 * Traces the journal's handling of records, per partition and participant, to the log. It is
 * enabled with the system property {@code federation.journal.trace=true}.
 */
public class JournalTrace
    {
    /**
     * @return true if tracing is enabled
     */
    public static boolean isEnabled()
        {
        return ENABLED;
        }

    /**
     * Trace an event of one partition.
     *
     * @param event         the event
     * @param nPid          the partition
     * @param sParticipant  the participant concerned, or null
     * @param bldrDetail    builds the detail text when tracing is enabled, or null
     */
    public static void trace(Event event, int nPid, String sParticipant, Builder<String> bldrDetail)
        {
        if (ENABLED)
            {
            log(event, "partition " + nPid, sParticipant, bldrDetail);
            }
        }

    /**
     * Trace an event of a set of partitions.
     *
     * @param event         the event
     * @param parts         the partitions
     * @param sParticipant  the participant concerned, or null
     * @param bldrDetail    builds the detail text when tracing is enabled, or null
     */
    public static void trace(Event event, PartitionSet parts, String sParticipant, Builder<String> bldrDetail)
        {
        if (ENABLED)
            {
            log(event, "partitions " + parts, sParticipant, bldrDetail);
            }
        }

    // ----- helpers --------------------------------------------------------

    private static void log(Event event, String sParts, String sParticipant, Builder<String> bldrDetail)
        {
        CacheFactory.log("JournalTrace " + event + ": " + sParts
                + (sParticipant == null ? "" : ", participant " + sParticipant)
                + (bldrDetail == null ? "" : ", " + bldrDetail.realize()), 3);
        }

    // ----- Event enum -----------------------------------------------------

    /**
     * The traced events.
     */
    public static enum Event
        {
        DISTRIBUTION_FILTER_VETOED_ENTRY,
        EVALUATE_PARTITION_FOR_SEND,
        EVALUATE_RANGE_FOR_SEND,
        JOURNAL_RECORD_CREATED,
        MISSING_RECORDS_IN_RANGE,
        NOTIFY_PENDING,
        PARTITION_ARRIVED,
        PENDING_PARTITIONS,
        REMOVE_PENDING,
        REPLICATE_REQUEST_DROPPED,
        REPLICATE_REQUEST_RECEIVED,
        REPLICATE_REQUEST_SENT,
        REPLICATE_RESPONSE_IGNORED,
        REPLICATE_RESPONSE_RECEIVED,
        REPLICATE_RESPONSE_SENT,
        RESET_TO_LAST_ACK,
        RESPONSE_ALREADY_SENT,
        SEND_CANCELED,
        SEND_RANGE_CALCULATED,
        SKIP_PROCESSING
        }

    // ----- constants ------------------------------------------------------

    private static final boolean ENABLED = Boolean.getBoolean("federation.journal.trace");
    }
