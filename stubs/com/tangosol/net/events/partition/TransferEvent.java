// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Map;
import java.util.Set;

/**
 * An event about a partition moving between members.
 */
public interface TransferEvent
        extends Event<TransferEvent.Type>
    {
    /**
     * Return the partition.
     */
    public int getPartitionId();

    /**
     * Return the entries moved with the partition, by cache name.
     */
    public Map<String, Set<BinaryEntry>> getEntries();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The transfer event types.
     */
    public enum Type
        {
        /**
         * The partition has arrived at this member.
         */
        ARRIVED
        }
    }
