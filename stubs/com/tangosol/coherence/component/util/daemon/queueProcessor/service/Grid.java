// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.net.message.requestMessage.ChainedRequest;
import com.tangosol.net.CacheFactory;

import java.util.Set;

/**
 * A clustered service and its messages. The cluster has one member, so a request addressed to
 * it is received on the caller's thread and its responses go straight to its poll.
 */
public class Grid
        extends Component
    {
    public Grid(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    /**
     * Create a message of the class registered under the name.
     *
     * @param sName  the message's name in the service's child classes
     *
     * @return the message, from this member and of this service
     */
    public Message instantiateMessage(String sName)
        {
        Message msg = (Message) _newChild(get_ChildClass(sName), sName);
        msg.setService(this);
        msg.setFromMember(getThisMember());
        return msg;
        }

    /**
     * Send a request and wait for its poll to close.
     *
     * @param msg  the request
     *
     * @return the poll's result
     */
    public Object poll(Message msg)
        {
        RequestMessage msgRequest = (RequestMessage) msg;
        Poll           poll       = msgRequest.ensureRequestPoll();
        Set            setTo      = msgRequest.getRecipients();
        boolean        fLocal     = setTo.contains(getThisMember());

        poll.setRemainingMembers(setTo);
        if (fLocal)
            {
            msg.onReceived();
            }
        if (msg instanceof ChainedRequest)
            {
            // the chain ends at this member
            poll.close();
            }
        return poll.getResult();
        }

    /**
     * Send a message; a response goes to the poll of its request.
     *
     * @param msg  the message
     */
    public void post(Message msg)
        {
        if (msg instanceof Grid$Response)
            {
            ((Grid$Response) msg).getRequestPoll().onResponse(msg);
            }
        }

    public Member getThisMember()
        {
        return (Member) CacheFactory.getCluster().getLocalMember();
        }

    public MemberSet getServiceMemberSet()
        {
        return SingleMemberSet.instantiate(getThisMember());
        }

    /**
     * @param fIncludeLeaving  whether to include members that are leaving
     *
     * @return the members that own partitions
     */
    public MemberSet getOwnershipMemberSet(boolean fIncludeLeaving)
        {
        return getServiceMemberSet();
        }
    }
