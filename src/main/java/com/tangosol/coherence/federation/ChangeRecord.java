package com.tangosol.coherence.federation;

import com.tangosol.util.Binary;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

/**
 * A change to one cache entry that a {@link ConflictResolver} may inspect and decide upon:
 * keep it, change the value that is stored, or reject it.
 *
 * @param <K>  the type of the key
 * @param <V>  the type of the value
 */
public interface ChangeRecord<K, V>
    {
    /**
     * @return the key of the changed entry
     */
    public K getKey();

    /**
     * @return the entry as the change would leave it
     */
    public Entry<K, V> getModifiedEntry();

    /**
     * @return the entry as it was before the change
     */
    public Entry<K, V> getOriginalEntry();

    /**
     * @return the entry as it is stored in the local participant
     */
    public Entry<K, V> getLocalEntry();

    /**
     * Set the value that the change will store.
     *
     * @param newValue  the new value
     */
    public void setValue(V newValue);

    /**
     * Update the value that the change will store with the given updater.
     *
     * @param updater  the updater to apply to the value
     * @param oValue   the value to pass to the updater
     */
    public void update(ValueUpdater updater, Object oValue);

    /**
     * @return true if the change removes the entry
     */
    public boolean isDeleted();

    /**
     * @return this change in its serialized (binary) form
     */
    public ChangeRecord<Binary, Binary> getBinaryChangeRecord();

    /**
     * Reject the change, keeping what was there before it.
     */
    public void rejectChange();

    // ----- inner interface: Entry -----------------------------------------

    /**
     * One side of a change: the modified, original or local entry.
     *
     * @param <K>  the type of the key
     * @param <V>  the type of the value
     */
    public interface Entry<K, V>
        {
        /**
         * @return the name of the participant the entry comes from
         */
        public String getSource();

        /**
         * @return the key of the entry
         */
        public K getKey();

        /**
         * @return the value of the entry
         */
        public V getValue();

        /**
         * Extract a part of the entry's value.
         *
         * @param extractor  the extractor to apply
         *
         * @return the extracted value
         */
        public Object extract(ValueExtractor extractor);
        }
    }
