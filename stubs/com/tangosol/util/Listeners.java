// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.Arrays;
import java.util.EventListener;

/**
 * A thread-safe list of listeners; readers get a snapshot array.
 */
public class Listeners
    {
    /**
     * Add the listener unless it is already present.
     */
    public synchronized void add(EventListener listener)
        {
        if (!Arrays.asList(m_aListener).contains(listener))
            {
            EventListener[] aNew = Arrays.copyOf(m_aListener, m_aListener.length + 1);
            aNew[m_aListener.length] = listener;
            m_aListener = aNew;
            }
        }

    /**
     * Return a snapshot of the listeners.
     */
    public EventListener[] listeners()
        {
        return m_aListener;
        }

    /**
     * The listeners; replaced, never modified.
     */
    private volatile EventListener[] m_aListener = new EventListener[0];
    }
