// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.Grid;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;

import java.io.IOException;

/**
 * A message between the members of a service. The stand-in's cluster has one member, so a
 * message is delivered in process and never serialized.
 */
public class Message
        extends Component
    {
    public Message(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    /**
     * @return a copy of this message, of the same class
     */
    public Message cloneMessage()
        {
        Message msg = (Message) get_Parent()._newChild(getClass(), get_Name());
        msg.setMessageType(getMessageType());
        msg.setService(getService());
        msg.setToMemberSet(getToMemberSet());
        return msg;
        }

    public String getDescription()
        {
        return "Type=" + getMessageType();
        }

    /**
     * Process the message at the member it is addressed to.
     */
    public void onReceived()
        {
        }

    public void read(ReadBuffer.BufferInput input)
            throws IOException
        {
        }

    public void write(WriteBuffer.BufferOutput output)
            throws IOException
        {
        }

    public Grid getService()
        {
        return m_service;
        }

    public void setService(Grid service)
        {
        m_service = service;
        }

    public int getMessageType()
        {
        return m_nType;
        }

    public void setMessageType(int nType)
        {
        m_nType = nType;
        }

    public MemberSet getToMemberSet()
        {
        return m_setTo;
        }

    public void setToMemberSet(MemberSet setTo)
        {
        m_setTo = setTo;
        }

    public Member getFromMember()
        {
        return m_memberFrom;
        }

    public void setFromMember(Member member)
        {
        m_memberFrom = member;
        }

    private Grid m_service;

    private int m_nType;

    private MemberSet m_setTo;

    private Member m_memberFrom;
    }
