// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * An event about a unit of work on the storage of a service.
 */
public interface TransactionEvent
        extends Event<TransactionEvent.Type>
    {
    /**
     * Return the entries the unit of work changed, across its caches.
     */
    public Set<BinaryEntry> getEntrySet();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The transaction event types.
     */
    public enum Type
        {
        /**
         * The unit of work is about to be committed; entries may still be changed.
         */
        COMMITTING
        }
    }
