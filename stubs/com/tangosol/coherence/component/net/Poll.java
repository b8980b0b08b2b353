// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the responses to a request from the members it was sent to; it closes when every
 * member has responded.
 */
public class Poll
        extends Component
    {
    public Poll(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    /**
     * Set the members the poll waits for; an empty set closes the poll.
     */
    public void setRemainingMembers(Set setMembers)
        {
        f_setRemaining.addAll(setMembers);
        if (f_setRemaining.isEmpty())
            {
            close();
            }
        }

    /**
     * Take a member's response.
     *
     * @param msg  the response
     */
    public void onResponse(Message msg)
        {
        f_setRemaining.remove(msg.getFromMember());
        if (f_setRemaining.isEmpty())
            {
            close();
            }
        }

    /**
     * Close the poll, once.
     */
    public synchronized void close()
        {
        if (!m_fClosed)
            {
            m_fClosed = true;
            onCompletion();
            }
        }

    /**
     * Called when the poll closes.
     */
    protected void onCompletion()
        {
        }

    public boolean isClosed()
        {
        return m_fClosed;
        }

    public Object getResult()
        {
        return m_oResult;
        }

    public void setResult(Object oResult)
        {
        m_oResult = oResult;
        }

    private final Set f_setRemaining = new HashSet();

    private boolean m_fClosed;

    private Object m_oResult;
    }
