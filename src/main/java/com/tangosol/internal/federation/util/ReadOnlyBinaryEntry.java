package com.tangosol.internal.federation.util;

import com.tangosol.io.Serializer;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

/**
 * A read-only view of a {@link BinaryEntry} whose value is either the entry's value or its
 * original value. It reads the wrapped entry through its keys and values only, so it can wrap
 * entries that support nothing else.
 */
public class ReadOnlyBinaryEntry
        implements BinaryEntry
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a read-only view of an entry.
     *
     * @param binEntry   the entry to view
     * @param fOriginal  true to view the entry's original value, false for its value
     */
    public ReadOnlyBinaryEntry(BinaryEntry binEntry, boolean fOriginal)
        {
        f_binEntry  = binEntry;
        f_fOriginal = fOriginal;
        }

    // ----- BinaryEntry methods --------------------------------------------

    @Override
    public Binary getBinaryKey()
        {
        return f_binEntry.getBinaryKey();
        }

    @Override
    public Binary getBinaryValue()
        {
        return f_fOriginal ? f_binEntry.getOriginalBinaryValue() : f_binEntry.getBinaryValue();
        }

    @Override
    public Serializer getSerializer()
        {
        return f_binEntry.getSerializer();
        }

    @Override
    public BackingMapManagerContext getContext()
        {
        return f_binEntry.getContext();
        }

    @Override
    public void updateBinaryValue(Binary binValue)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void updateBinaryValue(Binary binValue, boolean fSynthetic)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public Object getOriginalValue()
        {
        return f_binEntry.getOriginalValue();
        }

    @Override
    public Binary getOriginalBinaryValue()
        {
        return f_binEntry.getOriginalBinaryValue();
        }

    @Override
    public ObservableMap getBackingMap()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public BackingMapContext getBackingMapContext()
        {
        return f_binEntry.getBackingMapContext();
        }

    // ----- InvocableMap.Entry methods -------------------------------------

    @Override
    public void expire(long cMillis)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public long getExpiry()
        {
        // the view carries values only
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean isReadOnly()
        {
        return true;
        }

    @Override
    public Object getKey()
        {
        return f_binEntry.getKey();
        }

    @Override
    public Object getValue()
        {
        return f_fOriginal ? f_binEntry.getOriginalValue() : f_binEntry.getValue();
        }

    @Override
    public Object setValue(Object oValue)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void setValue(Object oValue, boolean fSynthetic)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void update(ValueUpdater updater, Object oValue)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean isPresent()
        {
        return getBinaryValue() != null;
        }

    @Override
    public void remove(boolean fSynthetic)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public Object extract(ValueExtractor extractor)
        {
        return extractor.extract(getValue());
        }

    // ----- data members ---------------------------------------------------

    private final BinaryEntry f_binEntry;

    private final boolean f_fOriginal;
    }
