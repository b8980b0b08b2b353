// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.internal;

import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventInterceptor;

import java.util.Collection;
import java.util.Iterator;

/**
 * An event that runs a chain of interceptors, each at most once.
 *
 * @param <T>  the enum of the event types
 */
public abstract class AbstractEvent<T extends Enum<T>>
        implements Event<T>
    {
    /**
     * Create an event of the type raised by the dispatcher.
     */
    public AbstractEvent(EventDispatcher dispatcher, T eventType)
        {
        f_eventType = eventType;
        }

    // ----- Event methods --------------------------------------------------

    @Override
    public T getType()
        {
        return f_eventType;
        }

    @Override
    public void nextInterceptor()
        {
        Iterator<? extends EventInterceptor<?>> iter = m_iterInterceptors;

        while (iter != null && iter.hasNext())
            {
            ((EventInterceptor) iter.next()).onEvent(this);
            }
        }

    // ----- AbstractEvent methods ------------------------------------------

    /**
     * Hand this event to the interceptors in order; an exception thrown by one of them
     * ends the dispatch and reaches the caller.
     */
    protected void dispatch(Collection<? extends EventInterceptor<?>> colInterceptors)
        {
        m_iterInterceptors = colInterceptors.iterator();
        nextInterceptor();
        }

    /**
     * Return a description of the event.
     */
    protected String getDescription()
        {
        return "Type=" + f_eventType;
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString()
        {
        return getClass().getSimpleName() + '{' + getDescription() + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The event type.
     */
    private final T f_eventType;

    /**
     * The interceptors not yet run.
     */
    private Iterator<? extends EventInterceptor<?>> m_iterInterceptors;
    }
