// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Poll;
import com.tangosol.coherence.component.net.message.RequestMessage;
import com.tangosol.coherence.component.net.message.responseMessage.SimpleResponse;

/**
 * The response of a service to a request.
 */
public class Grid$Response
        extends SimpleResponse
    {
    public Grid$Response(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public static Class get_CLASS()
        {
        return Grid$Response.class;
        }

    /**
     * Address this response to the poll of a request.
     *
     * @param msgRequest  the request
     */
    public void respondTo(RequestMessage msgRequest)
        {
        m_poll = msgRequest.ensureRequestPoll();
        }

    /**
     * @return the poll the response goes to
     */
    public Poll getRequestPoll()
        {
        return m_poll;
        }

    private Poll m_poll;
    }
