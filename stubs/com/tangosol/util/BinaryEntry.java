// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;

/**
 * An entry that also exposes its serialized key and values and its storage context.
 */
public interface BinaryEntry
        extends InvocableMap.Entry
    {
    /**
     * Return the key in internal (binary) form.
     */
    Binary getBinaryKey();

    /**
     * Return the value in internal form (null if absent).
     */
    Binary getBinaryValue();

    /**
     * Return the serializer of the entry's service.
     */
    Serializer getSerializer();

    /**
     * Return the context of the service that stores the entry.
     */
    BackingMapManagerContext getContext();

    /**
     * Replace the value with the one in internal form.
     */
    void updateBinaryValue(Binary binValue);

    /**
     * Replace the value with the one in internal form; fSynthetic marks a non-client change.
     */
    void updateBinaryValue(Binary binValue, boolean fSynthetic);

    /**
     * Return the value before the current change.
     */
    Object getOriginalValue();

    /**
     * Return the value before the current change, in internal form.
     */
    Binary getOriginalBinaryValue();

    /**
     * Return the map that stores the entry.
     */
    ObservableMap getBackingMap();

    /**
     * Return the context of the cache that stores the entry.
     */
    BackingMapContext getBackingMapContext();

    /**
     * Set the time to live of the entry in millis.
     */
    void expire(long cMillis);

    /**
     * Return the time to live of the entry in millis.
     */
    long getExpiry();

    /**
     * Return true if the entry cannot be changed.
     */
    boolean isReadOnly();
    }
