// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events;

/**
 * Receives the events it is registered for.
 *
 * @param <E>  the event class
 */
public interface EventInterceptor<E extends Event<?>>
    {
    /**
     * Handle the event.
     */
    public void onEvent(E event);
    }
