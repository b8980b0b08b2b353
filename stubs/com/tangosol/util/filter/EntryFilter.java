// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

import java.util.Map;

/**
 * A filter that can also evaluate a whole entry.
 */
public interface EntryFilter
        extends Filter
    {
    /**
     * Return true if the entry satisfies the condition.
     */
    boolean evaluateEntry(Map.Entry entry);
    }
