// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.partition;

import com.tangosol.io.ExternalizableLite;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A key that stands for one partition and is stored in that partition.
 */
public class SimplePartitionKey
        implements KeyPartitioningStrategy.PartitionAwareKey, ExternalizableLite
    {
    /**
     * Required for {@link ExternalizableLite}.
     */
    public SimplePartitionKey()
        {
        }

    /**
     * Create the key of the partition.
     */
    protected SimplePartitionKey(int nPid)
        {
        m_nPid = nPid;
        }

    /**
     * Return the key of the partition.
     */
    public static SimplePartitionKey getPartitionKey(int nPid)
        {
        return new SimplePartitionKey(nPid);
        }

    // ----- PartitionAwareKey methods --------------------------------------

    @Override
    public int getPartitionId()
        {
        return m_nPid;
        }

    // ----- ExternalizableLite methods -------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        m_nPid = in.readInt();
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeInt(m_nPid);
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        return o instanceof SimplePartitionKey && ((SimplePartitionKey) o).m_nPid == m_nPid;
        }

    @Override
    public int hashCode()
        {
        return m_nPid;
        }

    @Override
    public String toString()
        {
        return "SimplePartitionKey{PartitionId=" + m_nPid + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition.
     */
    private int m_nPid;
    }
