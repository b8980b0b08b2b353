// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.internal;

import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.InterceptorRegistry;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The interceptor and dispatcher registry of a cache factory.
 */
public class Registry
        implements InterceptorRegistry, EventDispatcherRegistry
    {
    // ----- EventDispatcherRegistry methods --------------------------------

    @Override
    public void registerEventDispatcher(EventDispatcher dispatcher)
        {
        f_setDispatchers.add(dispatcher);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The registered dispatchers.
     */
    private final Set<EventDispatcher> f_setDispatchers = new CopyOnWriteArraySet<>();
    }
