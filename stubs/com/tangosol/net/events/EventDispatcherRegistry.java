// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events;

/**
 * Keeps the event dispatchers of a cache factory.
 */
public interface EventDispatcherRegistry
    {
    /**
     * Register the dispatcher.
     */
    public void registerEventDispatcher(EventDispatcher dispatcher);
    }
