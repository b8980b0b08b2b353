package com.tangosol.internal.federation.journal;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A journal record holds a set of cache entry changes
 * ({@link JournalRecordEntry}s) and the time at which it was created.
 */
public class JournalRecord
        extends AbstractEvolvable
        implements ExternalizableLite, EvolvablePortableObject
    {
    // ---- constructors ----------------------------------------------------

    /**
     * Default constructor necessary for class being used as ExternalizableLite and PortableObject.
     */
    public JournalRecord()
        {
        }

    /**
     * Construct {@link JournalRecord} instance.
     *
     * @param setEntries {@link Set} of {@link JournalRecordEntry}s.
     */
    public JournalRecord(Set<JournalRecordEntry> setEntries)
        {
        m_setEntries  = new HashSet<>(setEntries);
        m_ldtCreated  = Base.getLastSafeTimeMillis();
        }

    // ---- accessors -------------------------------------------------------

    /**
     * Retrieve {@link Set} of {@link JournalRecordEntry} associated with this journal record.
     *
     * @return {@link Set} of {@link JournalRecordEntry} stored in this journal record.
     */
    public Set<JournalRecordEntry> getEntrySet()
        {
        return m_setEntries;
        }

    /**
     * Retrieve the timestamp at which this journal record is created.
     *
     * @return the timestamp at which this journal record is created.
     */
    public long getCreatedTimestamp()
        {
        return m_ldtCreated;
        }

    // ---- Object methods --------------------------------------------------

    @Override
    public String toString()
        {
        return "JournalRecord(entryCount=" + m_setEntries.size() +
                ",setEntries=" + m_setEntries + ')';
        }

    // ---- ExternalizableLite methods --------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        ExternalizableHelper.readCollection(in, m_setEntries = new HashSet<>(), null);
        m_ldtCreated = ExternalizableHelper.readLong(in);
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        ExternalizableHelper.writeCollection(out, m_setEntries);
        ExternalizableHelper.writeLong(out, m_ldtCreated);
        }

    // ---- PortableObject methods ------------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        in.readCollection(0, m_setEntries = new HashSet<>());
        m_ldtCreated = in.readLong(1);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeCollection(0, m_setEntries);
        out.writeLong(1, m_ldtCreated);
        }

    // ---- Evolvable methods -----------------------------------------------

    @Override
    public int getImplVersion()
        {
        return POF_VERSION;
        }

    // ----- data members ---------------------------------------------------

    /**
     * A set of {@link JournalRecordEntry}.
     */
    protected Set<JournalRecordEntry> m_setEntries;

    /**
     * The timestamp at which this journal record is created.
     */
    private long m_ldtCreated;

    // ---- constants -------------------------------------------------------

    /**
     * The JournalRecord unique POF version.
     */
    public static final int POF_VERSION = 1;

    /**
     * The name of the cache that holds {@link JournalRecord}s.
     */
    public static final String CACHE_NAME = "JournalRecord";

    // ---- inner class: Key ------------------------------------------------

    /**
     * Journal record key, which contains the partition id, partition version and the transaction id used.
     */
    public static class Key
            implements KeyPartitioningStrategy.PartitionAwareKey, ExternalizableLite, PortableObject, Comparable<Key>
        {
        // ----- constructors -----------------------------------------------

        public Key()
            {
            }

        public Key(int nPid, long nPartVersion, long nTxId)
            {
            m_nPid         = nPid;
            m_nPartVersion = nPartVersion;
            m_nTxId        = nTxId;
            }

        // ----- PartitionAwareKey interface --------------------------------

        @Override
        public int getPartitionId()
            {
            return m_nPid;
            }

        // ----- rest of the accessors --------------------------------------

        public long getPartitionVersion()
            {
            return m_nPartVersion;
            }

        public long getTransactionId()
            {
            return m_nTxId;
            }

        // ----- Comparable interface ---------------------------------------

        @Override
        public int compareTo(Key that)
            {
            long thisVersion = this.getPartitionVersion();
            long thatVersion = that.getPartitionVersion();
            int  c           = Long.compare(thisVersion, thatVersion);

            if (c == 0)
                {
                long thisId  = this.getTransactionId();
                long thatId  = that.getTransactionId();

                return Long.compare(thisId, thatId);
                }

            return c;
            }

        // ----- Object methods ---------------------------------------------

        @Override
        public boolean equals(Object obj)
            {
            if (this == obj)
                {
                return true;
                }
            if (obj == null)
                {
                return false;
                }
            if (this.getClass() != obj.getClass())
                {
                return false;
                }

            Key that = (Key) obj;

            return m_nPartVersion == that.m_nPartVersion && m_nTxId == that.m_nTxId && m_nPid == that.m_nPid;
            }

        @Override
        public int hashCode()
            {
            int result = m_nPid;
            result = 31 * result + (int) (m_nPartVersion ^ (m_nPartVersion >>> 32));
            result = 31 * result + (int) (m_nTxId ^ (m_nTxId >>> 32));

            return result;
            }

        @Override
        public String toString()
            {
            return "JournalRecordKey{partition=" + m_nPid + ", partitionVersion=" + m_nPartVersion +
                    ", TxId=" + m_nTxId + '}';
            }

        // ---- ExternalizableLite methods ----------------------------------

        @Override
        public void readExternal(DataInput in)
                throws IOException
            {
            m_nPid         = in.readInt();
            m_nPartVersion = in.readLong();
            m_nTxId        = in.readLong();
            }

        @Override
        public void writeExternal(DataOutput out)
                throws IOException
            {
            out.writeInt(m_nPid);
            out.writeLong(m_nPartVersion);
            out.writeLong(m_nTxId);
            }

        // ---- PortableObject methods --------------------------------------

        @Override
        public void readExternal(PofReader in)
                throws IOException
            {
            m_nPid          = in.readInt(0);
            m_nPartVersion  = in.readLong(1);
            m_nTxId         = in.readLong(2);
            }

        @Override
        public void writeExternal(PofWriter out)
                throws IOException
            {
            out.writeInt(0, m_nPid);
            out.writeLong(1, m_nPartVersion);
            out.writeLong(2, m_nTxId);
            }

        // ---- data members ------------------------------------------------

        /**
         * The partition id of the partition associated with this journal record.
         */
        private int m_nPid;

        /**
         * The version of the partition.
         */
        private long m_nPartVersion;

        /**
         * The transaction id associated with this journal record.
         */
        private long m_nTxId;
        }
    }
