package com.tangosol.internal.federation.conflict;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.journal.JournalRecordHelper;
import com.tangosol.internal.federation.util.ReadOnlyBinaryEntry;
import com.tangosol.net.CacheFactory;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.InvocableMapHelper;
import com.tangosol.util.ValueExtractor;
import com.tangosol.util.ValueUpdater;

/**
 * Federated implementation of a {@link ChangeRecord}
 *
 */
@SuppressWarnings("unchecked")
public class FederatedChangeRecord<K, V>
        implements ChangeRecord<K, V>
    {
    /**
     * @param binModified  the modified entry provided from the journal
     * @param binLocal     the local cache entry
     * @param fIsLocal     whether the entry has been marked as a local modification
     */
    public FederatedChangeRecord(BinaryEntry binModified, BinaryEntry binLocal, boolean fIsLocal)
        {
        m_binModified = binModified;
        f_binLocal    = binLocal;

        f_entryModified = new WrapperEntry<K, V>(Type.MODIFIED, false);
        f_entryOriginal = new WrapperEntry<K, V>(Type.ORIGINAL, false);
        f_entryLocal    = new WrapperEntry<K, V>(Type.LOCAL, false);

        m_fIsLocal = fIsLocal;
        }

    @Override
    public K getKey()
        {
        return f_entryLocal.getKey();
        }

    @Override
    public Entry<K, V> getModifiedEntry()
        {
        return f_entryModified;
        }

    @Override
    public Entry<K, V> getOriginalEntry()
        {
        return f_entryOriginal;
        }

    @Override
    public Entry<K, V> getLocalEntry()
        {
        return f_entryLocal;
        }

    @Override
    public void setValue(V newValue)
        {
        prepareForChange();

        // only change the value in the modified entry if different
        Binary binLocalValue = f_binLocal.isPresent() ? ExternalizableHelper.getUndecorated(f_binLocal.getBinaryValue()) : null;
        Binary binNewValue   = (Binary) m_binModified.getContext().getValueToInternalConverter().convert(newValue);
        if (binNewValue.equals(binLocalValue))
            {
            CacheFactory.log(
                    String.format("Ignoring request to use a new value that is the same as the local value [%s]",
                            f_binLocal),
                            7);
            }
        else
            {
            // a remote change keeps its source, so that it is not sent back there
            Binary binSrc = m_fIsLocal || isDeleted() ? null
                    : (Binary) ExternalizableHelper.getDecoration(m_binModified.getBinaryValue(), 0x4);
            m_binModified.updateBinaryValue(binSrc == null ? binNewValue
                    : (Binary) ExternalizableHelper.decorate(binNewValue, 0x4, binSrc));
            }
        }

    @Override
    public void update(ValueUpdater updater, Object oValue)
        {
        prepareForChange();
        m_binModified.update(updater, oValue);
        }

    @Override
    public boolean isDeleted()
        {
        return JournalRecordHelper.INSTANCE.isMarkedForDelete(m_binModified);
        }

    @Override
    public ChangeRecord<Binary, Binary> getBinaryChangeRecord()
        {
        return new FederatedBinaryChangeRecord();
        }

    @Override
    public void rejectChange()
        {
        m_fRejected     = true;
        m_binModified   = m_binModifiedPrev == null ? m_binModified : m_binModifiedPrev;
        m_binModifiedPrev = null;
        }

    /**
     * Will swap out the <code>m_binModified</code> in order to avoid mutating the
     * record being saved in a journal.
     */
    protected void prepareForChange()
        {
        m_fRejected = false;

        // if we have already swapped we don't need to do it again
        if (m_binModifiedPrev == null)
            {
            m_binModifiedPrev = m_binModified;
            m_binModified     = f_binLocal;
            m_binModified.updateBinaryValue(m_binModifiedPrev.getBinaryValue());
            }
        }

    /**
     * Should be called after resolution of changes to ensure the local
     * entry is untouched if the change is rejected
     */
    public void finalizeChange()
        {
        if (m_fRejected)
            {
            f_binLocal.updateBinaryValue(f_binLocal.getOriginalBinaryValue());
            }
        else
            {
            f_binLocal.updateBinaryValue(m_binModified.getBinaryValue());
            if (!m_fIsLocal)
                {
                f_binLocal.expire(JournalRecordHelper.INSTANCE.getBinaryEntryExpiry(m_binModified));
                }
            }
        }

    // ----- inner class: FederatedBinaryChangeRecord -----------------------

    /**
     * A Binary ChangeRecord wrapper of a FederatedChangeRecord
     */
    public class FederatedBinaryChangeRecord
            implements ChangeRecord<Binary, Binary>
        {
        public FederatedBinaryChangeRecord()
            {
            f_binEntryModified = new WrapperEntry<Binary, Binary>(Type.MODIFIED, true);
            f_binEntryOriginal = new WrapperEntry<Binary, Binary>(Type.ORIGINAL, true);
            f_binEntryLocal    = new WrapperEntry<Binary, Binary>(Type.LOCAL, true);
            }

        @Override
        public Binary getKey()
            {
            return f_binEntryLocal.getKey();
            }

        @Override
        public Entry<Binary, Binary> getModifiedEntry()
            {
            return f_binEntryModified;
            }

        @Override
        public Entry<Binary, Binary> getOriginalEntry()
            {
            return f_binEntryOriginal;
            }

        @Override
        public Entry<Binary, Binary> getLocalEntry()
            {
            return f_binEntryLocal;
            }

        @Override
        public void rejectChange()
            {
            FederatedChangeRecord.this.rejectChange();
            }

        @Override
        public void setValue(Binary newValue)
            {
            FederatedChangeRecord.this.prepareForChange();
            m_binModified.updateBinaryValue(newValue);
            }

        @Override
        public void update(ValueUpdater valueUpdater, Object o)
            {
            FederatedChangeRecord.this.update(valueUpdater, o);
            }

        @Override
        public boolean isDeleted()
            {
            return FederatedChangeRecord.this.isDeleted();
            }

        @Override
        public ChangeRecord<Binary, Binary> getBinaryChangeRecord()
            {
            return this;
            }

        // ----- data members -----------------

        /**
         * A {@link Entry} wrapper around the modified {@link BinaryEntry}
         */
        protected final Entry<Binary, Binary> f_binEntryModified;

        /**
         * A {@link Entry} wrapper around the original {@link BinaryEntry}
         */
        protected final Entry<Binary, Binary> f_binEntryOriginal;

        /**
         * A {@link Entry} wrapper around the local {@link BinaryEntry}
         */
        protected final Entry<Binary, Binary> f_binEntryLocal;
        }


    // ----- inner class: WrapperEntry --------------------------------------

    /**
     * A wrapper of a {@link com.tangosol.util.BinaryEntry} for specifics about the entry
     * regarding changes.
     */
    public class WrapperEntry<K, V>
            implements Entry<K, V>
        {
        /**
         * Create the wrapped entry
         *
         * @param type      The Type of entry
         * @param fBinary   whether this will be returned as binary
         */
        public WrapperEntry(Type type, boolean fBinary)
            {
            this.f_type   = type;
            this.f_fBinary = fBinary;
            }

        @Override
        public String getSource()
            {
            String sSrc = JournalRecordHelper.INSTANCE.getSourceParticipant(getEntry());
            return sSrc != null ? sSrc : JournalRecordHelper.INSTANCE.getLocalParticipant();
            }

        @Override
        public K getKey()
            {
            BinaryEntry binEntry = getEntry();
            return f_fBinary ? (K) binEntry.getBinaryKey() : (K) binEntry.getKey();
            }

        @Override
        public V getValue()
            {
            switch (f_type)
                {
                case MODIFIED:
                default:
                    return f_fBinary ? (V) m_binModified.getBinaryValue() : (V) m_binModified.getValue();

                case ORIGINAL:
                    return f_fBinary ? (V) m_binModified.getOriginalBinaryValue() : (V) m_binModified.getOriginalValue();

                case LOCAL:
                    return f_fBinary ? (V) f_binLocal.getOriginalBinaryValue() : (V) f_binLocal.getOriginalValue();
                }
            }

        @Override
        public Object extract(ValueExtractor extractor)
            {
            BinaryEntry binEntryRO;
            switch (f_type)
                {
                case MODIFIED:
                default:
                    binEntryRO = new ReadOnlyBinaryEntry(m_binModified, false);
                    break;

                case ORIGINAL:
                    binEntryRO = new ReadOnlyBinaryEntry(m_binModified, true);
                    break;

                case LOCAL:
                    binEntryRO = new ReadOnlyBinaryEntry(f_binLocal, true);
                    break;
                }

            return InvocableMapHelper.extractFromEntry(extractor, binEntryRO);
            }

        protected BinaryEntry getEntry()
            {
            switch (f_type)
                {
                case MODIFIED:
                default:
                    return m_binModified;

                case LOCAL:
                    return f_binLocal;
                }
            }


        // ----- data members -----------------

        /**
         * The Type of Entry
         */
        protected final Type f_type;

        /**
         * whether the entry is binary
         */
        protected final boolean f_fBinary;
        }

    // ----- inner class: Type ----------------------------------------------

    /**
     * The Type of wrapped entries that may be returned 
     */
    protected enum Type
        {
        ORIGINAL,
        MODIFIED,
        LOCAL;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The current Entry that is the Modified entry.
     * Note this will change to a different instance when a mutating operation
     * such as {@link #setValue(Object)} is invoked.  This is to ensure that the source is not mutated.
     */
    protected BinaryEntry m_binModified;

    /**
     * Provides context as to whether this change is part of a local operation.
     */
    private boolean m_fIsLocal;

    /**
     * The BinaryEntry that is being modified will be null unless a mutating 
     * operation has been invoked
     */
    protected BinaryEntry m_binModifiedPrev;

    /**
     * The actual local entry that this entry is associated with
     */
    protected final BinaryEntry f_binLocal;

    /**
     * An {@link Entry} wrapper around the modified {@link BinaryEntry}
     */
    protected final Entry<K, V> f_entryModified;

    /**
     * An {@link Entry} wrapper around the original {@link BinaryEntry}
     */
    protected final Entry<K, V> f_entryOriginal;

    /**
     * An {@link Entry} wrapper around the local {@link BinaryEntry}
     */
    protected final Entry<K, V> f_entryLocal;

    /**
     * Whether this change has been rejected.
     */
    protected boolean m_fRejected;
    }
