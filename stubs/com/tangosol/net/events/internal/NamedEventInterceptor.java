// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.internal;

import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;

/**
 * An interceptor registered under an identifier.
 *
 * @param <E>  the event class
 */
public class NamedEventInterceptor<E extends Event<?>>
        implements EventInterceptor<E>
    {
    /**
     * Wrap the interceptor under the identifier.
     */
    public NamedEventInterceptor(String sName, EventInterceptor<E> interceptor)
        {
        f_sName       = sName;
        f_interceptor = interceptor;
        }

    /**
     * Return the identifier the interceptor was registered under.
     */
    public String getRegisteredName()
        {
        return f_sName;
        }

    // ----- EventInterceptor methods ---------------------------------------

    @Override
    public void onEvent(E event)
        {
        f_interceptor.onEvent(event);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The identifier.
     */
    private final String f_sName;

    /**
     * The wrapped interceptor.
     */
    private final EventInterceptor<E> f_interceptor;
    }
