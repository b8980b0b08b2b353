package com.tangosol.internal.federation.protocol;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Pairs a PartitionStreamId with the last acknowledged journal entry id. It can be serialized by
 * POF or by ExternalizableLite, and both forms must carry the same two fields in the same order.
 */
public class PartitionStreamStatus
        extends AbstractEvolvable
        implements ExternalizableLite, EvolvablePortableObject
    {
    // ----- PartitionStreamStatus methods ---------------------------------

    /**
     * Assigns the {@link PartitionStreamId} linked with this status
     * message.
     *
     * @param streamId the {@link PartitionStreamId}
     *
     * @return {@code this}
     */
    public PartitionStreamStatus setPartitionStreamId(PartitionStreamId streamId)
        {
        m_partitionStreamId = streamId;

        return this;
        }

    /**
     * Returns the {@link PartitionStreamId}
     * @return  the {@link PartitionStreamId}
     */
    public PartitionStreamId getPartitionStreamId()
        {
        return m_partitionStreamId;
        }

    /**
     * Assigns the last journal entry ID that was acknowledged on the
     * stream represented by this status message.
     *
     * @param nAckId  the last acknowledged journal entry ID
     */
    public void setLastAck(long nAckId)
        {
        // The field is volatile, so a value set here is visible to other threads without locking.
        // It starts at -1 until set or read.
        m_nLastAckId = nAckId;
        }

    /**
     * Returns the last journal entry ID that was received for this stream.
     *
     * @return the last acknowledged journal entry ID
     */
    public long getLastAck()
        {
        return m_nLastAckId;
        }


    // ----- EvolvablePortableObject interface -----------------------------

    @Override
    public int getImplVersion()
        {
        // Reports POF_VERSION (1) regardless of the version that was read.
        return POF_VERSION;
        }


    // ----- ExternalizableLite interface ----------------------------------

    @Override
    public void readExternal(DataInput in) throws IOException
        {
        // The stream id goes through ExternalizableHelper, followed by the ack id as a raw long.
        // The order must match writeExternal(DataOutput).
        m_partitionStreamId = (PartitionStreamId)ExternalizableHelper.readExternalizableLite(in);
        m_nLastAckId    = in.readLong();
        }

    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        ExternalizableHelper.writeExternalizableLite(out, m_partitionStreamId);
        out.writeLong(m_nLastAckId);
        }

    // ----- PortableObject interface --------------------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // Index 0 holds the stream id and index 1 the ack id, matching writeExternal(PofWriter).
        m_partitionStreamId = (PartitionStreamId)in.readObject(0);
        m_nLastAckId    = in.readLong(1);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeObject(0, m_partitionStreamId);
        out.writeLong(1, m_nLastAckId);
        }

    // ----- Object methods ------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        return "PartitionStreamStatus {" + m_partitionStreamId +
                ", LastAck=" + m_nLastAckId +
               '}';
        }


    // ----- Data members ---------------------------------------------------

    /**
     * The {@link PartitionStreamId}
     */
    private PartitionStreamId m_partitionStreamId;

    /**
     * The last partition entry ID which was successfully received by
     * this participant.
     */
    private volatile long m_nLastAckId = -1;


    // Constants
    /**
     * The POF version of this implementation.
     */
    public static final int POF_VERSION = 1;
    }
