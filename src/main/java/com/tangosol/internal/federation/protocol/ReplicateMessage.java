package com.tangosol.internal.federation.protocol;

import com.oracle.common.base.Continuation;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A batch of journal records from one partition stream, with its first and last entry ids, entry
 * count, send time and pending time. FederatedCacheControl.onReplicateMessage handles it.
 */
public class ReplicateMessage
        extends AbstractFederationMessage
    {
    // ----- Message interface ---------------------------------------------

    @Override
    public int getTypeId()
        {
        return TYPE_ID;
        }

    // ----- ReplicateMessage methods -------------------------------------

    public int getRecordCount()
        {
        // Throws NullPointerException if records were never set. This is set independently of
        // getEntryCount, and nothing here keeps the two equal.
        return m_records.size();
        }

    public void setRecords(List<Map.Entry<PartitionAwareLong, JournalRecord>> records)
        {
        m_records = records;
        }

    public void setPartitionStreamId(PartitionStreamId streamId)
        {
        m_partitionStreamId = streamId;
        }

    public PartitionStreamId getPartitionStreamId()
        {
        return m_partitionStreamId;
        }

    public void setFirst(PartitionAwareLong first)
        {
        m_first = first;
        }

    public void setLast(PartitionAwareLong last)
        {
        m_last = last;
        }

    public PartitionAwareLong getFirst()
        {
        return m_first;
        }

    public PartitionAwareLong getLast()
        {
        return m_last;
        }

    public void setBatchPendingMillis(long cMillis)
        {
        m_cBatchPendingMillis = cMillis;
        }

    public long getBatchPendingMillis()
        {
        return m_cBatchPendingMillis;
        }

    public int getEntryCount()
        {
        return m_cEntries;
        }

    public void setEntryCount(int cEntries)
        {
        m_cEntries = cEntries;
        }

    /**
     * Sets the time this message was sent.
     *
     * @param ldt  the time this message was sent
     */
    public void setRequestSentTimestamp(long ldt)
        {
        m_ldtRequestSent = ldt;
        }

    /**
     * Returns the time this message was sent.  The clock used is the same
     * clock used by the sender and may only be used for relative calculations
     * with timestamps obtained from the same sender.
     *
     * @return the time this message was sent
     */
    public long getRequestSentTimestamp()
        {
        // Only comparable with other timestamps from the same sender; ReplicateAckMessage returns
        // it unchanged for that reason.
        return m_ldtRequestSent;
        }

    public List<Map.Entry<PartitionAwareLong, JournalRecord>> getRecords()
        {
        return m_records;
        }

    // ----- AbstractFederationMessage interface ---------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        // Requires setControl to have been called first.
        getControl().onReplicateMessage(this, continuation);
        }

    // ----- PortableObject interface --------------------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // A LinkedHashMap keeps the order in which entries were read. Records within a stream must
        // be applied in that order, which a plain HashMap would not preserve.
        Map map = new LinkedHashMap();

        in.readMap(0, map);
        m_records  = new ArrayList<>(map.entrySet());
        m_first    = (PartitionAwareLong) in.readObject(1);
        m_last     = (PartitionAwareLong) in.readObject(2);
        // This time is on the sender's clock and is only carried through, not compared with local
        // time.
        m_ldtRequestSent = in.readLong(3);
        m_cBatchPendingMillis = in.readLong(4);
        m_cEntries = in.readInt(5);
        m_partitionStreamId = (PartitionStreamId)in.readObject(6);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        // The list is rebuilt as a LinkedHashMap to send it as a POF map. Entries with equal keys
        // collapse: three records where two keys are equal are sent as two, with the later value
        // in the first key's position.
        Map map = new LinkedHashMap();

        for (Map.Entry<PartitionAwareLong, JournalRecord> entry : m_records)
            {
            map.put(entry.getKey(), entry.getValue());
            }
        out.writeMap(0, map);

        out.writeObject(1, m_first);
        out.writeObject(2, m_last);
        out.writeLong(3, m_ldtRequestSent);
        out.writeLong(4, m_cBatchPendingMillis);
        out.writeInt(5, m_cEntries);
        // Indices 0-6 must mirror readExternal.
        out.writeObject(6, m_partitionStreamId);
        }

    // ----- Object methods ------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        return "ReplicateMessage{" +
               "First=" + m_first +
               ", Last=" + m_last +
               ", Records=" + m_records +
               ", PartititionStreamId=" + m_partitionStreamId +
               '}';
        }

    // ----- data members -------------------------------------------------

    /**
     * An ordered list of JournalRecords to apply to the participant.
     */
    private List<Map.Entry<PartitionAwareLong, JournalRecord>> m_records;

    /**
     * The PartitionStreamId that uniquely identifies records that must be
     * applied in the order received.
     */
    private PartitionStreamId m_partitionStreamId;

    /**
     * The count of entries for this message.
     */
    private int m_cEntries;

    /**
     * The first journal entry ID that represents a range of entries received
     * in this batch.
     */
    private PartitionAwareLong m_first;

    /**
     * The last journal entry ID that represents a range of entries received
     * in this batch.
     */
    private PartitionAwareLong m_last;

    /**
     * The send time as set by the ReplicateMessage when sent.
     */
    private long m_ldtRequestSent;

    /**
     * The duration the batch was pending a send.
     */
    private long m_cBatchPendingMillis;

    // Constants

    /**
     * The TypeId for ReplicateMessage.
     */
    public static final int TYPE_ID = 435;
    }
