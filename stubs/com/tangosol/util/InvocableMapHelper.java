// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import com.tangosol.util.filter.EntryFilter;

import java.util.Map;

/**
 * Helpers for entries of an {@link InvocableMap}.
 */
public class InvocableMapHelper
    {
    /**
     * Apply the extractor to the entry: through the entry if it can extract, else to its value.
     */
    public static Object extractFromEntry(ValueExtractor extractor, Map.Entry entry)
        {
        return entry instanceof InvocableMap.Entry
               ? ((InvocableMap.Entry) entry).extract(extractor)
               : extractor.extract(entry.getValue());
        }

    /**
     * Evaluate the filter against the entry: an EntryFilter sees the entry, any other filter its value.
     */
    public static boolean evaluateEntry(Filter filter, Map.Entry entry)
        {
        return filter instanceof EntryFilter
               ? ((EntryFilter) filter).evaluateEntry(entry)
               : filter.evaluate(entry.getValue());
        }
    }
