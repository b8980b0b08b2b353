package com.tangosol.internal.federation.protocol;

import com.oracle.common.base.Continuation;
import com.oracle.common.net.exabus.EndPoint;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.messaging.Message;

/**
 * An extension to the basic {@link Message} interface to include Federation
 * level support and common features.
 */
public interface FederationMessage
        extends Message
    {
    /**
     * Assign the reference to the FederatedCacheControl service on the
     * message.
     *
     * @param control  a FederatedCacheControl instance
     */
    void setControl(FederatedCacheControl control);

    /**
     * Retrieve the reference to the FederatedCacheControl service on this
     * message.
     *
     * @return the FederatedCacheControl instance
     */
    FederatedCacheControl getControl();

    /**
     * Assigns a value for the source participant name.
     *
     * @param sParticipant  the name of the source participant
     */
    void setParticipantName(String sParticipant);

    /**
     * Retrieves the name of the source participant.
     */
    String getParticipantName();

    /**
     * Assign the message endPoint.
     *
     * @param endPoint an EndPoint instance
     */
    void setEndPoint(EndPoint endPoint);
                
    /**
     * Retrieve the message endPoint.
     * 
     * @return the message EndPoint from which this message was received
     */
    EndPoint getEndPoint();

    /**
     * Assign the serialized size of the message, in bytes.
     *
     * @param cb  the serialized size of the message, in bytes
     */
    void setMessageLength(long cb);

    /**
     * Assign the receive timestamp of the message.
     *
     * @param timestamp  the receive time of the message
     */
    void setReceivedTimestamp(long timestamp);

    /**
     * Return the serialized size of the message.
     *
     * @return  the message size in bytes (as derived from the serialized form)
     */
    long getMessageLength();

    /**
     * Return the receive timestamp of the message.
     *
     * @return  the time this message was deserialized and received
     */
    long getReceivedTimestamp();

    /**
     * Perform any processing relevant to the object and notify the associated
     * continuation of completion.
     *
     * @param continuation  an optional continuation to notify upon completion
     */
    void process(Continuation<Message> continuation);
    }
