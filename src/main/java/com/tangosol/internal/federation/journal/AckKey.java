package com.tangosol.internal.federation.journal;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.partition.KeyPartitioningStrategy;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key to locate the last acknowledged record of a partition stream.
 *
 */
public class AckKey
        implements ExternalizableLite, PortableObject, KeyPartitioningStrategy.PartitionAwareKey
    {

    // ----- constructors --------------------------------------------------

    /**
     * Required for {@link ExternalizableLite}.
     */
    public AckKey()
        {
        }

    /**
     * Construct an AckKey.
     *
     * @param nSrcPid          source partition ID
     * @param sSrcParticipant  source participant
     * @param nLocalPid        local partition ID
     */
    public AckKey(int nSrcPid, String sSrcParticipant, int nLocalPid)
        {
        this.m_nSrcPid         = nSrcPid;
        this.m_sSrcParticipant = sSrcParticipant;
        this.m_nLocalPid       = nLocalPid;
        }

    // ----- AckKey methods ------------------------------------------------

    /**
     * Return true if this key represents an outbound partition, false otherwise.
     *
     * @return true if this key represents an outbound partition, false otherwise.
     */
    public boolean isOutbound ()
        {
        return m_nSrcPid == OUTBOUND_MARKER;
        }

    // ----- KeyPartitioningStrategy.PartitionAwareKey methods -------------

    @Override
    public int getPartitionId()
        {
        return m_nLocalPid;
        }

    /**
     * @return source partition id
     */
    public int getSourcePartitionId()
        {
        return m_nSrcPid;
        }

    /**
     * @return source participant
     */
    public String getSourceParticipant()
        {
        return m_sSrcParticipant;
        }

    // ----- Object methods ------------------------------------------------

    @Override
    public String toString()
        {
        return "Key{" +
               "SrcPid=" + m_nSrcPid +
               ", SrcParticipant=" + m_sSrcParticipant +
               ", LocalPid=" + m_nLocalPid + '}';
        }

    @Override
    public boolean equals(Object o)
        {
        if (this == o)
            {
            return true;
            }
        if (o == null || getClass() != o.getClass())
            {
            return false;
            }

        AckKey that = (AckKey) o;

        return m_nLocalPid == that.m_nLocalPid &&
               m_nSrcPid == that.m_nSrcPid &&
               Base.equals(m_sSrcParticipant, that.m_sSrcParticipant);
        }

    @Override
    public int hashCode()
        {
        int result = m_nSrcPid;
        result = 31 * result + m_sSrcParticipant.hashCode();
        result = 31 * result + m_nLocalPid;
        return result;
        }

    // ----- ExternalizableLite methods ------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        m_nSrcPid         = in.readInt();
        m_sSrcParticipant = ExternalizableHelper.readUTF(in);
        m_nLocalPid       = in.readInt();
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        out.writeInt(m_nSrcPid);
        ExternalizableHelper.writeUTF(out, m_sSrcParticipant);
        out.writeInt(m_nLocalPid);
        }

    // ----- PortableObject methods ----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        m_nSrcPid         = in.readInt(0);
        m_sSrcParticipant = in.readString(1);
        m_nLocalPid       = in.readInt(2);
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        out.writeInt(0, m_nSrcPid);
        out.writeString(1, m_sSrcParticipant);
        out.writeInt(2, m_nLocalPid);
        }

    // ----- data members --------------------------------------------------

    /**
     * Source partition id.
     */
    private int m_nSrcPid;

    /**
     * Source participant
     */
    private String m_sSrcParticipant;

    /**
     * Local partition id.
     */
    private int m_nLocalPid;

    // ----- constants -----------------------------------------------------

    /**
     * Name of the cache associated with this entry.
     */
    public static final String CACHE_NAME = "Ack";

    /**
     * Marker for the outbound partition set id.
     */
    public static final int OUTBOUND_MARKER = -1;
    }
