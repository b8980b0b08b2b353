// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.partition;

/**
 * A change in the ownership of a set of partitions.
 */
public class PartitionEvent
    {
    /**
     * Create an event of the kind (one of the PARTITION_* ids) for the partitions.
     */
    public PartitionEvent(int nId, PartitionSet partitions)
        {
        f_nId   = nId;
        f_parts = partitions;
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the kind of event, one of the PARTITION_* ids.
     */
    public int getId()
        {
        return f_nId;
        }

    /**
     * Return the partitions.
     */
    public PartitionSet getPartitionSet()
        {
        return f_parts;
        }

    // ----- constants ------------------------------------------------------

    /**
     * The partitions were lost.
     */
    public static final int PARTITION_LOST = 1;

    /**
     * The partitions were assigned to this member.
     */
    public static final int PARTITION_ASSIGNED = 2;

    /**
     * The partitions start to move away from this member.
     */
    public static final int PARTITION_TRANSMIT_BEGIN = 3;

    /**
     * The partitions have moved away from this member.
     */
    public static final int PARTITION_TRANSMIT_COMMIT = 4;

    /**
     * The move of the partitions away from this member was cancelled.
     */
    public static final int PARTITION_TRANSMIT_ROLLBACK = 5;

    /**
     * The partitions start to move to this member.
     */
    public static final int PARTITION_RECEIVE_BEGIN = 6;

    /**
     * The partitions have moved to this member.
     */
    public static final int PARTITION_RECEIVE_COMMIT = 7;

    /**
     * The partitions were restored on this member from persistent storage.
     */
    public static final int PARTITION_RECOVERED = 8;

    // ----- data members ---------------------------------------------------

    /**
     * The kind of event.
     */
    private final int f_nId;

    /**
     * The partitions.
     */
    private final PartitionSet f_parts;
    }
