// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.InvocableMapHelper;

/**
 * Removes an entry that is present and satisfies a filter; the result is always null.
 */
public class ConditionalRemove
        extends AbstractProcessor
    {
    /**
     * Remove entries that satisfy the filter.
     */
    public ConditionalRemove(Filter filter)
        {
        f_filter = filter;
        }

    @Override
    public Object process(InvocableMap.Entry entry)
        {
        if (entry.isPresent() && InvocableMapHelper.evaluateEntry(f_filter, entry))
            {
            entry.remove(false);
            }
        return null;
        }

    private final Filter f_filter;
    }
