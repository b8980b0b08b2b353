// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events;

/**
 * An event handed to the interceptors registered for its type.
 *
 * @param <T>  the enum of the event types
 */
public interface Event<T extends Enum<T>>
    {
    /**
     * Return the event type.
     */
    public T getType();

    /**
     * Run the interceptors that follow the current one now; once they have run,
     * the dispatch does not run them again.
     */
    public void nextInterceptor();
    }
