package com.tangosol.internal.federation.journal;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.Serializer;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.ObservableMap;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A read-only {@link BinaryEntry} describing a single change to a source
 * cache, holding the binary key, the new value and the original value.
 */

public class JournalRecordEntry
        extends AbstractEvolvable
        implements BinaryEntry, ExternalizableLite, EvolvablePortableObject
    {
    // ---- constructors ----------------------------------------------------

    /**
     * Default constructor necessary for class being used as ExternalizableLite and PortableObject.
     */
    public JournalRecordEntry()
        {
        }

    /**
     * Create a new JournalRecordEntry.
     */
    protected JournalRecordEntry(String sSourceCache, Binary binKey, ReadBuffer bufValue,
                       ReadBuffer bufOriginal, BackingMapManagerContext ctx, String sSrc)
        {
        m_sSourceCache = sSourceCache;
        m_binKey       = binKey;
        m_bufValue     = bufValue;
        m_bufOriginal  = bufOriginal;
        m_ctx          = ctx;
        m_sSource      = sSrc;
        }

    // ---- accessors -------------------------------------------------------

    /**
     * Retrieve the source Cache name where this change occurred.
     *
     * @return the source Cache name where this change occurred.
     */
    public String getSourceCacheName()
        {
        return m_sSourceCache;
        }

    /**
     * Retrieve the source Participant where this change occurred.
     *
     * @return the source Participant where this change occurred.
     */
    public String getSourceParticipant()
        {
        if (m_sSource == null)
            {
            m_sSource = JournalRecordHelper.INSTANCE.getSourceParticipant(this);
            }

        return m_sSource;
        }

    /**
     * Set the destination cache name for this record.
     *
     * @param sName the destination cache name for this record
     */
    public void setDestCacheName(String sName)
        {
        m_sDestCache = sName;
        }

    /**
     * Retrieve the destination Cache name where this change should be copied.
     *
     * @return the destination Cache name where this change should be copied
     */
    public String getDestCacheName()
        {
        return m_sDestCache == null ? m_sSourceCache : m_sDestCache;
        }

    // ---- BinaryEntry methods ---------------------------------------------

    @Override
    public Binary getBinaryKey()
        {
        return m_binKey;
        }

    @Override
    public Binary getBinaryValue()
        {
        // the value of a ReadBuffer will never change, so toBinary is safe
        return m_bufValue == null ? null : m_bufValue.toBinary();
        }

    @Override
    public Serializer getSerializer()
        {
        return getContext().getCacheService().getSerializer();
        }

    /**
     * Set the BackingMapManagerContext instance.
     *
     * @param ctx the BackingMapManagerContext instance
     */
    public void setContext(BackingMapManagerContext ctx)
        {
        m_ctx = ctx;
        }

    @Override
    public BackingMapManagerContext getContext()
        {
        if (m_ctx == null)
            {
            throw new IllegalStateException("BackingMapManagerContext not set for this JournalRecordEntry");
            }

        return m_ctx;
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
        return getContext().getValueFromInternalConverter().convert(getOriginalBinaryValue());
        }

    @Override
    public Binary getOriginalBinaryValue()
        {
        // the value of a ReadBuffer will never change, so toBinary is safe
        return m_bufOriginal == null ? null : m_bufOriginal.toBinary();
        }

    @Override
    public ObservableMap getBackingMap()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public BackingMapContext getBackingMapContext()
        {
        return getContext().getBackingMapContext(getSourceCacheName());
        }

    // ---- InvocableMap.Entry interface ------------------------------------

    @Override
    public void expire(long cMillis)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public long getExpiry()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean isReadOnly()
        {
        // we don't ever modify these entries
        return true;
        }

    @Override
    public Object getKey()
        {
        return getContext().getKeyFromInternalConverter().convert(getBinaryKey());
        }

    @Override
    public Object getValue()
        {
        return getContext().getValueFromInternalConverter().convert(getBinaryValue());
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
        throw new UnsupportedOperationException();
        }

    @Override
    public void remove(boolean fSynthetic)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public Object extract(ValueExtractor extractor)
        {
        throw new UnsupportedOperationException();
        }

    // ---- Object methods --------------------------------------------------

    @Override
    public String toString()
        {
        Object oKey   = null;
        Object oValue = null;
        Object oOld   = null;

        if (m_ctx != null) // the context is not set after deserialization until setContext is called
            {
            try
                {
                oKey   = getKey();
                oValue = getValue();
                oOld   = getOriginalValue();
                }
            catch (Exception e)
                {
                // fall back to the binary forms below
                }
            }

        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName())
          .append(": key: ").append(oKey == null ? m_binKey : oKey)
          .append(", value: ").append(oValue == null ? m_bufValue : oValue)
          .append(", original: ").append(oOld == null ? m_bufOriginal : oOld);

        return sb.toString();
        }

    // ---- ExternalizableLite methods --------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        m_sSourceCache  = ExternalizableHelper.readSafeUTF(in);
        m_sDestCache    = ExternalizableHelper.readSafeUTF(in);
        Binary bin = new Binary();
        bin.readExternal(in);
        m_binKey        = bin;
        if (in.readBoolean())
            {
            bin = new Binary();
            bin.readExternal(in);
            m_bufValue      = bin;
            }
        if (in.readBoolean())
            {
            bin = new Binary();
            bin.readExternal(in);
            m_bufOriginal   = bin;
            }
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeSafeUTF(out, m_sSourceCache);
        ExternalizableHelper.writeSafeUTF(out, m_sDestCache);
        Binary.writeExternal(out, m_binKey);
        ReadBuffer bufValue = m_bufValue;
        boolean fExists = bufValue != null;
        out.writeBoolean(fExists);
        if (fExists)
            {
            Binary.writeExternal(out, bufValue);
            }
        ReadBuffer bufOriginal = m_bufOriginal;
        out.writeBoolean(fExists = bufOriginal != null);
        if (fExists)
            {
            Binary.writeExternal(out, bufOriginal);
            }
        }

    // ---- PortableObject methods ------------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_sSourceCache  = in.readString(0);
        m_sDestCache    = in.readString(1);
        m_binKey        = in.readBinary(2);
        m_bufValue      = in.readBinary(3);
        m_bufOriginal   = in.readBinary(4);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeString(0, m_sSourceCache);
        out.writeString(1, m_sDestCache);
        out.writeBinary(2, m_binKey);
        ReadBuffer bufValue = m_bufValue;
        out.writeBinary(3, bufValue == null ? null : bufValue.toBinary());
        ReadBuffer bufOriginal = m_bufOriginal;
        out.writeBinary(4, bufOriginal == null ? null : bufOriginal.toBinary());
        }

    // ---- Evolvable methods -----------------------------------------------

    @Override
    public int getImplVersion()
        {
        return POF_VERSION;
        }

    // ----- data members ---------------------------------------------------

    /**
     * A BackingMapManagerContext instance.
     */
    private transient BackingMapManagerContext m_ctx;

    /**
     * Source participant of this entry. We don't save this field in POF object.
     */
    private transient String m_sSource;

    /**
     * The source cache name of this entry.
     */
    private String m_sSourceCache;

    /**
     * The destination cache name of this entry.
     */
    private String m_sDestCache;

    /**
     * Binary key.
     */
    private Binary m_binKey;

    /**
     * The original binary value of this entry.
     */
    private ReadBuffer m_bufOriginal;

    /**
     * Binary value.
     */
    private ReadBuffer m_bufValue;

    // ---- constants -------------------------------------------------------

    /**
     * The JournalRecordEntry unique POF version.
     */
    public static final int POF_VERSION = 1;

    /**
     * The name of the cache that holds {@link JournalRecordEntry}s.
     */
    public static final String CACHE_NAME = JournalRecord.CACHE_NAME;
    }
