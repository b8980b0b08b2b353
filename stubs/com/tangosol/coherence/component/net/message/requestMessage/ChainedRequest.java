// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message.requestMessage;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;

import java.util.List;

/**
 * A request that travels along a list of members, one after the other; the poll
 * on the sender closes (with a null result) when the last member has received it.
 */
public class ChainedRequest
        extends RequestMessage
    {
    /**
     * Construct a chained request.
     */
    public ChainedRequest(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // ----- Message methods ------------------------------------------------

    @Override
    public Message cloneMessage()
        {
        ChainedRequest msg = (ChainedRequest) super.cloneMessage();
        msg.m_listMember = m_listMember;
        return msg;
        }

    /**
     * Pass the request on to the next member of the list or, on the last one,
     * close the sender's poll.
     *
     * @throws UnsupportedOperationException if the next member is in another process
     */
    @Override
    public void onReceived()
        {
        List listMember = getMemberList();
        int  iThis      = listMember.indexOf(getService().getThisMember());
        if (iThis >= 0 && iThis + 1 < listMember.size())
            {
            // one member per JVM: no other member can be reached
            throw new UnsupportedOperationException("Chained request to another member: " + listMember.get(iThis + 1));
            }

        Poll poll = getRequestPoll();
        if (poll != null)
            {
            poll.close();
            }
        }

    // ----- accessors ------------------------------------------------------

    /**
     * Return the members the request travels along.
     */
    public List getMemberList()
        {
        return m_listMember;
        }

    /**
     * Set the members the request travels along; the request is addressed to the first.
     */
    public void setMemberList(List listMember)
        {
        m_listMember = listMember;
        setToMemberSet(listMember.isEmpty() ? new SingleMemberSet()
                : SingleMemberSet.instantiate((Member) listMember.get(0)));
        }

    /**
     * The members in chain order.
     */
    private List m_listMember;
    }
