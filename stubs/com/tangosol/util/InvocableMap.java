// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map whose entries can be processed and aggregated in place.
 */
public interface InvocableMap
        extends Map
    {
    /**
     * Run the processor against the entry of the key and return its result.
     */
    Object invoke(Object oKey, EntryProcessor processor);

    /**
     * Run the processor against the entries of the keys; return the results by key.
     */
    Map invokeAll(Collection colKeys, EntryProcessor processor);

    /**
     * Run the processor against the entries that satisfy the filter; return the results by key.
     */
    Map invokeAll(Filter filter, EntryProcessor processor);

    /**
     * Aggregate the entries of the keys.
     */
    Object aggregate(Collection colKeys, EntryAggregator aggregator);

    // ----- inner interface: Entry -----------------------------------------

    /**
     * An entry that a processor or aggregator works on.
     */
    interface Entry
            extends Map.Entry
        {
        /**
         * Return the value derived from this entry's value.
         */
        Object extract(ValueExtractor extractor);

        /**
         * Return true if the entry exists (has a value).
         */
        boolean isPresent();

        /**
         * Remove the entry; fSynthetic marks a removal that is not a client change.
         */
        void remove(boolean fSynthetic);

        /**
         * Set the value; fSynthetic marks a change that is not a client change.
         */
        void setValue(Object oValue, boolean fSynthetic);

        /**
         * Change part of the value with the updater.
         */
        void update(ValueUpdater updater, Object oValue);
        }

    // ----- inner interface: EntryProcessor --------------------------------

    /**
     * Work done on entries where they are stored.
     */
    interface EntryProcessor
        {
        /**
         * Process the entry and return a result.
         */
        Object process(Entry entry);

        /**
         * Process each of the entries in turn; return the results by key.
         */
        default Map processAll(Set setEntries)
            {
            Map mapResult = new LinkedHashMap();
            for (Object o : setEntries)
                {
                Entry entry = (Entry) o;
                mapResult.put(entry.getKey(), process(entry));
                }
            return mapResult;
            }
        }

    // ----- inner interface: EntryAggregator -------------------------------

    /**
     * Computes one result from a set of entries.
     */
    interface EntryAggregator
        {
        /**
         * Return the result over the entries.
         */
        Object aggregate(Set setEntries);
        }
    }
