// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;

import java.util.Collection;

/**
 * Collects the responses to a request: it waits for one response from each member
 * the request was sent to and closes when none is left (or when closed directly).
 */
public class Poll
        extends Component
    {
    /**
     * Construct a poll; its parent is the request.
     */
    public Poll(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    // ----- Poll methods ---------------------------------------------------

    /**
     * Start waiting for a response from each of the members; with none, close now.
     */
    public void start(Collection colMember)
        {
        boolean fEmpty;
        synchronized (this)
            {
            if (colMember != null)
                {
                f_setRemaining.addAll(colMember);
                }
            fEmpty = f_setRemaining.isEmpty();
            }
        if (fEmpty)
            {
            close();
            }
        }

    /**
     * Record the response of its sender; close the poll after the last one.
     */
    public void onResponse(Message msg)
        {
        boolean fDone;
        synchronized (this)
            {
            f_setRemaining.remove(msg.getFromMember());
            fDone = f_setRemaining.isEmpty();
            }
        if (fDone)
            {
            close();
            }
        }

    /**
     * Close the poll, once; {@link #onCompletion()} then runs.
     */
    public void close()
        {
        synchronized (this)
            {
            if (m_fClosed)
                {
                return;
                }
            m_fClosed = true;
            }
        onCompletion();
        }

    /**
     * Return true once the poll is closed.
     */
    public synchronized boolean isClosed()
        {
        return m_fClosed;
        }

    /**
     * Called once when the poll closes; subclasses set the result here.
     */
    protected void onCompletion()
        {
        }

    /**
     * Return the result of the poll (null unless set).
     */
    public synchronized Object getResult()
        {
        return m_oResult;
        }

    /**
     * Set the result of the poll.
     */
    public synchronized void setResult(Object oResult)
        {
        m_oResult = oResult;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The members whose response is still awaited.
     */
    private final MemberSet f_setRemaining = new MemberSet();

    /**
     * True once closed.
     */
    private boolean m_fClosed;

    /**
     * The result.
     */
    private Object m_oResult;
    }
