// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.memberSet.SingleMemberSet;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.net.CacheFactory;

/**
 * A clustered service that exchanges messages between its members. The cluster has
 * one member per JVM, so every message goes to this member and is delivered on the
 * calling thread.
 */
public class Grid
        extends Component
    {
    /**
     * Construct the service.
     */
    public Grid(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // ----- Grid methods ---------------------------------------------------

    /**
     * Return the cluster of this process.
     */
    public Cluster getCluster()
        {
        return (Cluster) CacheFactory.getCluster();
        }

    /**
     * Return the member this service runs on.
     */
    public Member getThisMember()
        {
        return getCluster().getLocalMember();
        }

    /**
     * Return a new set of the members running this service: this member.
     */
    public MemberSet getServiceMemberSet()
        {
        return SingleMemberSet.instantiate(getThisMember());
        }

    /**
     * Create a message of the child class registered under the name, with this
     * service as its parent and service.
     */
    public Message instantiateMessage(String sName)
        {
        Message msg = (Message) _newChild(sName);
        msg.setService(this);
        return msg;
        }

    /**
     * Send the message from this member; if this member is an addressee it is
     * delivered now (no other member exists).
     */
    public void post(Message msg)
        {
        Member    member = getThisMember();
        MemberSet setTo  = msg.getToMemberSet();

        msg.setFromMember(member);
        if (msg.getService() == null)
            {
            msg.setService(this);
            }
        if (setTo != null && setTo.contains(member))
            {
            onMessage(msg);
            }
        }

    /**
     * Send the request with a new poll (its "Poll" child), wait for the poll to
     * close and return its result.
     */
    public Object poll(Message msg)
        {
        RequestMessage msgRequest = (RequestMessage) msg;
        Poll           poll       = (Poll) msgRequest._newChild("Poll");

        msgRequest.setRequestPoll(poll);
        poll.start(msgRequest.getToMemberSet());
        if (!poll.isClosed())
            {
            post(msgRequest);
            }

        // delivery was inline: an addressee that has not answered by now never will
        poll.close();
        return poll.getResult();
        }

    /**
     * Deliver a message to this member: a response to its poll, any other message
     * to its {@link Message#onReceived()}.
     */
    protected void onMessage(Message msg)
        {
        Poll poll = msg.getResponsePoll();
        if (poll == null)
            {
            msg.onReceived();
            }
        else
            {
            poll.onResponse(msg);
            }
        }
    }
