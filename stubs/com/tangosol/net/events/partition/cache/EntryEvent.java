// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.partition.cache;

import com.tangosol.net.events.Event;
import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * An event about entries of one cache, raised after they were committed.
 */
public interface EntryEvent
        extends Event<EntryEvent.Type>
    {
    /**
     * Return the entries.
     */
    public Set<BinaryEntry> getEntrySet();

    // ----- inner enum: Type -----------------------------------------------

    /**
     * The entry event types.
     */
    public enum Type
        {
        /**
         * The entries were inserted.
         */
        INSERTED
        }
    }
