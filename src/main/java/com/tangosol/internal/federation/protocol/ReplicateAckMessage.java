package com.tangosol.internal.federation.protocol;

import com.oracle.common.base.Continuation;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;
import com.tangosol.util.Base;

import java.io.IOException;

/**
 * Reply to a ReplicateMessage, reporting the Action taken, the last entry processed, the last ack
 * and timings. FederatedCacheControl.onReplicateAckMessage handles it.
 */
public class ReplicateAckMessage
        extends AbstractFederationMessage
    {
    // ----- Message interface ---------------------------------------------

    @Override
    public int getTypeId()
        {
        return TYPE_ID;
        }

    // ----- ReplicateAckMessage methods -------------------------------------

    public void applyReplicateRequest(ReplicateMessage request)
        {
        // The last id, sent time and pending time are copied back unchanged. The sender can then
        // match the ack to its batch and use its own clock for the sent time, which is only
        // meaningful to that sender.
        m_last               = request.getLast();
        m_ldtRequestSent     = request.getRequestSentTimestamp();
        m_cBatchPendingMillis = request.getBatchPendingMillis();
        // Apply time is measured on this member's clock: "now" minus the request's receive time.
        // For example, received at 10000 and acked at 10045 gives 45 ms. The request must have had
        // setReceivedTimestamp called; otherwise the receive time is 0 and this yields the whole
        // clock value.
        m_cApplyDurationMillis = Base.getLastSafeTimeMillis() -
                request.getReceivedTimestamp();
        }

    public void setError(Throwable t)
        {
        // The error is written with writeObject at index 6, so it must be serializable by the POF
        // context.
        m_error = t;
        }

    public void setLastAck(long nAck)
        {
        m_nLastAck = nAck;
        }

    public long getLastAck()
        {
        return m_nLastAck;
        }

    public void setAction(Action action)
        {
        m_action = action;
        }

    public Action getAction()
        {
        return m_action;
        }

    public PartitionAwareLong getLast()
        {
        return m_last;
        }

    public long getBatchPendingMillis()
        {
        return m_cBatchPendingMillis;
        }

    public long getApplyDurationMillis()
        {
        return m_cApplyDurationMillis;
        }

    public long getRequestSentTime()
        {
        return m_ldtRequestSent;
        }

    public Throwable getError()
        {
        return m_error;
        }

    // ----- AbstractFederationMessage interface ---------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        // Requires setControl to have been called, as with the other federation messages.
        getControl().onReplicateAckMessage(this, continuation);
        }

    // ----- PortableObject interface --------------------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // Indices 0-6 must mirror writeExternal exactly. A reordered or retyped index breaks peers
        // using the existing layout.
        m_action        = (Action) in.readObject(0);
        m_last          = (PartitionAwareLong) in.readObject(1);
        m_nLastAck      = in.readLong(2);
        m_cApplyDurationMillis = in.readLong(3);
        m_ldtRequestSent = in.readLong(4);
        m_cBatchPendingMillis = in.readLong(5);
        m_error         = (Throwable)in.readObject(6);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeObject(0, m_action);
        out.writeObject(1, m_last);
        out.writeLong(2, m_nLastAck);
        out.writeLong(3, m_cApplyDurationMillis);
        out.writeLong(4, m_ldtRequestSent);
        out.writeLong(5, m_cBatchPendingMillis);
        out.writeObject(6, m_error);
        }

    // ----- Object methods ------------------------------------------------

    @Override
    public String toString()
        {
        // The timing fields are left out of this text.
        return "ReplicateAckMessage{" +
                " Action = " + m_action +
                ", Last=" + m_last +
                ", LastAck=" + m_nLastAck +
                ", Participant='" + getParticipantName() + '\'' +
                ", Error=" + m_error +
                '}';
        }

    // ----- inner enum: Action --------------------------------------------

    /**
     * The result of applying the changes associated with a ReplicateMessage.
     */
    public enum Action
        {
        /**
         * ACCEPTED indicates that all requested updates contained in a
         * ReplicateMessage were applied.
         */
        ACCEPTED,

        /**
         * SKIPPED indicates that a ReplicateMessage was dropped and the
         * notification is sent so that a sender may learn how far in the
         * stream the receiver has progressed.
         */
        SKIPPED,

        /**
         * STALE indicates that all updates received in a ReplicateMessage
         * were stale (and were dropped) thus, the receiver notifies the
         * sender so that it may learn how far in the stream the receiver
         * has progressed.
         */
        STALE,

        /**
         * REJECTED indicates that all updates received in a
         * ReplicateMessage were rejected as a result of a failure.
         */
        REJECTED,

        /**
         * RETRY indicates that some or all updates received in a
         * ReplicateMessage were not applied, but may be retried in the
         * future.
         */
        RETRY
        }

    // ----- data members -------------------------------------------------

    /**
     * The result of applying a journal batch.
     */
    private Action m_action;

    /**
     * The last journal entry ID that was processed as a member of this batch.
     */
    private PartitionAwareLong m_last;

    /**
     * The last partition entry ID which was successfully received by
     * this participant.
     */
    private long m_nLastAck;

    /**
     * An error that occurred on this participant while processing an update.
     */
    private Throwable m_error;

    /**
     * The duration the processing a received batch on this participant.
     */
    private long m_cApplyDurationMillis;

    /**
     * The duration the batch was pending a send, as set by the ReplicateMessage.
     */
    private long m_cBatchPendingMillis;

    /**
     * The send time as set by the ReplicateMessage when sent.
     */
    private long m_ldtRequestSent;

    // Constants
    /**
     * The TypeId for ReplicateAckMessage.
     */
    public static final int TYPE_ID = 433;
    }
