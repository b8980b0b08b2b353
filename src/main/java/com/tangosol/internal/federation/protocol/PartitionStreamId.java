package com.tangosol.internal.federation.protocol;

import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.util.Base;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A PartitionStreamId identifier uniquely identifies a stream of journal records
 * from a source partition that should be applied in the order they were
 * received.
 */
public class PartitionStreamId
        extends AbstractEvolvable
        implements EvolvablePortableObject, ExternalizableLite
    {

    // ----- PartitionStreamId methods -------------------------------------

    /**
     * Reset the PartitionStreamId to be ready for use.  This method must be
     * called if a PartitionStreamId is created via the default constructor.
     */
    public PartitionStreamId reset()
        {
        // The primary id is taken from the safe clock in milliseconds. Two resets within the same
        // millisecond produce the same primary id.
        m_lPrimaryId   = Base.getSafeTimeMillis();
        // Each new primary id starts its secondary sequence at 0.
        m_nSecondaryId = 0;

        return this;
        }

    /**
     * Return the primary ID used to distinguish a stream across
     * reconnects.
     *
     * @return the primary ID used to distinguish a stream across
     *         reconnects
     */
    public long getPrimaryId()
        {
        // This is 0 until reset() or one of the readExternal methods assigns it.
        return m_lPrimaryId;
        }

    /**
     * Sets the second ID used to distinguish stream gaps within a stream
     * session.
     *
     * @param nSecondaryId  the second ID
     */
    public void setSecondaryId(int nSecondaryId)
        {
        m_nSecondaryId = nSecondaryId;
        }

    /**
     * Return the second ID used to distinguish stream gaps
     * within a stream session.
     *
     * @return the second ID used to distinguish stream gaps
     *         within stream session
     */
    public int getSecondaryId()
        {
        return m_nSecondaryId;
        }

    /**
     * Increments the second ID used to distinguish stream gaps within
     * a stream session.
     */
    public void incrSecondaryId()
        {
        // An int increment: after 2147483647 the value wraps to -2147483648.
        m_nSecondaryId++;
        }

    // ----- EvolvablePortableObject interface -----------------------------

    @Override
    public int getImplVersion()
        {
        return POF_VERSION;
        }

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // The POF form is primary at index 0 and secondary at index 1. Keep it in step with
        // writeExternal(PofWriter).
        m_lPrimaryId   = in.readLong(0);
        m_nSecondaryId = in.readInt(1);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeLong(0, m_lPrimaryId);
        out.writeInt(1, m_nSecondaryId);
        }

    // ----- ExternalizableLite interface ----------------------------------

    @Override
    public void readExternal(DataInput in) throws IOException
        {
        // The ExternalizableLite form is a long followed by an int, 12 bytes in all (8 + 4). The
        // read order must match writeExternal(DataOutput).
        m_lPrimaryId   = in.readLong();
        m_nSecondaryId = in.readInt();
        }

    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        out.writeLong(m_lPrimaryId);
        out.writeInt(m_nSecondaryId);
        }

    // ----- Object methods ------------------------------------------------

    @Override
    public String toString()
        {
        return "PartitionStreamId { PrimaryId="   + m_lPrimaryId
                + ", SecondaryId=" + m_nSecondaryId + '}';
        }

    // ----- Constants -----------------------------------------------------

    /**
     * The POF version of this implementation.
     */
    public static final int POF_VERSION = 1;

    // ----- Data members --------------------------------------------------

    /**
     * The primary ID for the stream that is used to distinguish the stream
     * across successive reconnects.  This value is assigned when
     * initiating a new stream.
     */
    private long m_lPrimaryId;

    /**
     * The secondary ID for the stream that is used to distinguish the stream
     * from other incarnations with the same primary ID.  This ID is itself
     * incremented whenever a gap is detected within the stream.
     */
    private int m_nSecondaryId;
    }
