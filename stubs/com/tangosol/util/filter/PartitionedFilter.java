// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.filter;

import com.tangosol.net.partition.PartitionSet;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMapHelper;

import java.util.Map;

/**
 * A filter limited to the entries of a set of partitions.
 */
public class PartitionedFilter
        implements EntryFilter
    {
    /**
     * Limit the filter to the partitions.
     */
    public PartitionedFilter(Filter filter, PartitionSet parts)
        {
        f_filter = filter;
        f_parts  = parts;
        }

    /**
     * Evaluate the wrapped filter; a bare value has no partition to check.
     */
    @Override
    public boolean evaluate(Object o)
        {
        return f_filter.evaluate(o);
        }

    /**
     * Return true if a BinaryEntry is in one of the partitions and satisfies the wrapped filter
     * (any other entry is checked against the wrapped filter only).
     */
    @Override
    public boolean evaluateEntry(Map.Entry entry)
        {
        if (entry instanceof BinaryEntry)
            {
            BinaryEntry binEntry = (BinaryEntry) entry;
            if (!f_parts.contains(binEntry.getContext().getKeyPartition(binEntry.getBinaryKey())))
                {
                return false;
                }
            }
        return InvocableMapHelper.evaluateEntry(f_filter, entry);
        }

    private final Filter f_filter;

    private final PartitionSet f_parts;
    }
