/*
 * A key that carries its own partition id next to a long id, so that the partition used for
 * placement is read from the key itself. Both serialization forms write the same two fields in the
 * same order. Ordering, equality and hashing all use both fields, so keys sort by partition first
 * and then by id.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.KeyPartitioningStrategy;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A partition aware key implementation that uses a simple long as the
 * location id and assigns the entry to the correct partition.
 */
public class PartitionAwareLong
    implements KeyPartitioningStrategy.PartitionAwareKey, ExternalizableLite, PortableObject, Comparable<PartitionAwareLong>
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor required for serialization
     */
    public PartitionAwareLong()
        {
        }

    /**
     * Constructor
     *
     * @param nPid  the partition id
     * @param nId   the location id
     */
    public PartitionAwareLong(int nPid, long nId)
        {
        // Neither value is checked here, so a negative or out-of-range partition id is stored as
        // given.
        m_nPid = nPid;
        m_nId  = nId;
        }

    // ----- PartitionAwareKey interface ------------------------------------

    @Override
    public int getPartitionId()
        {
        return m_nPid;
        }

    /**
     * Return the location sequence id.
     *
     * @return the location sequence id
     */
    public long getLong()
        {
        return m_nId;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in) throws IOException
        {
        // This must read in exactly the order writeExternal writes, an int partition followed by a
        // long id; changing either side alone breaks round trips.
        m_nPid = in.readInt();
        m_nId  = in.readLong();
        }

    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        out.writeInt(m_nPid);
        out.writeLong(m_nId);
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // POF index 0 holds the partition and index 1 the id, matching the indices used by the POF
        // writeExternal below.
        m_nPid = in.readInt(0);
        m_nId  = in.readLong(1);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeInt(0, m_nPid);
        out.writeLong(1, m_nId);
        }

    // ----- Comparable interface -------------------------------------------

    @Override
    public int compareTo(PartitionAwareLong that)
        {
        int  thisPid = this.getPartitionId();
        int  thatPid = that.getPartitionId();
        long thisId  = this.getLong();
        long thatId  = that.getLong();

        // Explicit comparisons avoid the overflow that subtracting ids could cause; for example,
        // (1, 99) sorts before (2, 10) because the partition decides first.
        if (thisPid < thatPid)
            {
            return -1;
            }
        else if (thisPid > thatPid)
            {
            return 1;
            }
        else
            {
            // Only reached on equal partitions; for example, (3, 5) against (3, 7) gives -1.
            return thisId < thatId ? -1 : (thisId == thatId ? 0 : 1);
            }
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        if (o instanceof PartitionAwareLong)
            {
            PartitionAwareLong that = (PartitionAwareLong) o;

            // This agrees with compareTo, which returns 0 only when both fields match.
            return this.m_nPid == that.m_nPid &&
                   this.m_nId  == that.m_nId;
            }
        return false;
        }

    @Override
    public int hashCode()
        {
        int result = m_nPid;
        // This folds the long's high and low halves together; for example, partition 1 and id 5
        // give 31 * 1 + 5 = 36.
        result = 31 * result + (int) (m_nId ^ (m_nId >>> 32));
        return result;
        }

    @Override
    public String toString()
        {
        return "PartitionAwareLong{" +
               "partition=" + m_nPid +
               ", id=" + m_nId +
               '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition id.
     */
    private int m_nPid;

    /**
     * The location id.
     */
    private long m_nId;
    }
