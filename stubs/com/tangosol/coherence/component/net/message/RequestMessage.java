// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

import java.util.Set;

/**
 * A message that expects responses, collected by its poll.
 */
public class RequestMessage
        extends Message
    {
    public RequestMessage(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    /**
     * @return the members the request goes to
     */
    public Set getRecipients()
        {
        return getToMemberSet();
        }

    /**
     * @return the request's poll, created from the "Poll" child class on first use
     */
    public Poll ensureRequestPoll()
        {
        if (m_poll == null)
            {
            Class clz = get_ChildClass("Poll");
            m_poll = clz == null ? new Poll("Poll", this, true) : (Poll) _newChild(clz, "Poll");
            }
        return m_poll;
        }

    private Poll m_poll;
    }
