// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.aggregator;

import com.tangosol.util.InvocableMap;

import java.util.Set;

/**
 * An aggregator built from the steps init / processEntry / finalizeResult on the storage side and
 * init / process / finalizeResult on the caller side; each step gets fFinal = false on the
 * storage side and true on the caller side.
 */
public abstract class AbstractAggregator
        implements InvocableMap.EntryAggregator
    {
    /**
     * Run both sides over the entries (one member owns every partition, so there is a single
     * partial result): process each present entry, then fold the partial result into the final one.
     */
    @Override
    public Object aggregate(Set setEntries)
        {
        init(false);
        for (Object o : setEntries)
            {
            InvocableMap.Entry entry = (InvocableMap.Entry) o;
            if (entry.isPresent())
                {
                processEntry(entry);
                }
            }
        Object oPartial = finalizeResult(false);

        init(true);
        process(oPartial, true);
        return finalizeResult(true);
        }

    /**
     * Prepare for a run.
     */
    protected abstract void init(boolean fFinal);

    /**
     * Process one entry; by default its value.
     */
    protected void processEntry(InvocableMap.Entry entry)
        {
        process(entry.getValue(), false);
        }

    /**
     * Process a value (fFinal = false) or a partial result (fFinal = true).
     */
    protected abstract void process(Object o, boolean fFinal);

    /**
     * Return the partial (fFinal = false) or final (fFinal = true) result.
     */
    protected abstract Object finalizeResult(boolean fFinal);
    }
