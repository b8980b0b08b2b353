// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;
import com.tangosol.coherence.component.net.Poll;

/**
 * A message that is answered through a poll on the sender.
 */
public class RequestMessage
        extends Message
    {
    /**
     * Construct a request.
     */
    public RequestMessage(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the poll that collects the responses, or null if none was created.
     */
    public Poll getRequestPoll()
        {
        return m_poll;
        }

    /**
     * Set the poll that collects the responses.
     */
    public void setRequestPoll(Poll poll)
        {
        m_poll = poll;
        }

    /**
     * The poll of this request.
     */
    private Poll m_poll;
    }
