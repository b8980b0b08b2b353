// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * A message between the members of a service: a type, a sender, the members it is
 * addressed to and, for a response, the poll of the request it answers.
 */
public class Message
        extends Component
    {
    /**
     * Construct a message.
     */
    public Message(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // ----- Message methods ------------------------------------------------

    /**
     * Return a new message of the same class with the same type, service and addressees.
     */
    public Message cloneMessage()
        {
        Message   msg   = (Message) instantiate(getClass(), get_Name(), get_Parent());
        MemberSet setTo = getToMemberSet();

        msg.setMessageType(getMessageType());
        msg.setService(getService());
        if (setTo != null)
            {
            MemberSet setCopy = new MemberSet();
            setCopy.addAll(setTo);
            msg.setToMemberSet(setCopy);
            }
        return msg;
        }

    /**
     * Return a description of the message.
     */
    public String getDescription()
        {
        return "Type=" + getMessageType()
            + "\nFromMember=" + getFromMember()
            + "\nToMemberSet=" + getToMemberSet();
        }

    /**
     * Called on the member that receives the message; the base message does nothing.
     */
    public void onReceived()
        {
        }

    /**
     * Address this message, as the response, to the sender of the request and to
     * the request's poll.
     */
    public void respondTo(RequestMessage msgRequest)
        {
        setToMemberSet(SingleMemberSet.instantiate(msgRequest.getFromMember()));
        m_pollResponse = msgRequest.getRequestPoll();
        }

    /**
     * Return the poll of the request this message answers, or null if it is not a response.
     */
    public Poll getResponsePoll()
        {
        return m_pollResponse;
        }

    /**
     * Read the body of the message; the base message has no body fields.
     */
    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        }

    /**
     * Write the body of the message; the base message has no body fields.
     */
    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the message type.
     */
    public int getMessageType()
        {
        return m_nMessageType;
        }

    /**
     * Set the message type.
     */
    public void setMessageType(int nType)
        {
        m_nMessageType = nType;
        }

    /**
     * Return the service the message belongs to.
     */
    public Grid getService()
        {
        return m_service;
        }

    /**
     * Set the service the message belongs to.
     */
    public void setService(Grid service)
        {
        m_service = service;
        }

    /**
     * Return the members the message is addressed to, or null.
     */
    public MemberSet getToMemberSet()
        {
        return m_setTo;
        }

    /**
     * Set the members the message is addressed to.
     */
    public void setToMemberSet(MemberSet setTo)
        {
        m_setTo = setTo;
        }

    /**
     * Return the member that sent the message, or null before it is sent.
     */
    public Member getFromMember()
        {
        return m_memberFrom;
        }

    /**
     * Set the member that sent the message.
     */
    public void setFromMember(Member member)
        {
        m_memberFrom = member;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The message type.
     */
    private int m_nMessageType;

    /**
     * The service.
     */
    private Grid m_service;

    /**
     * The addressees.
     */
    private MemberSet m_setTo;

    /**
     * The sender.
     */
    private Member m_memberFrom;

    /**
     * The poll of the request this message answers.
     */
    private Poll m_pollResponse;
    }
