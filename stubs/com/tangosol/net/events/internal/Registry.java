// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.internal;

import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventDispatcherRegistry;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.InterceptorRegistry;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

/**
 * The interceptor and dispatcher registry of a cache factory.
 */
public class Registry
        implements InterceptorRegistry, EventDispatcherRegistry
    {
    // ----- InterceptorRegistry methods ------------------------------------

    @Override
    public synchronized void registerEventInterceptor(String sIdentifier, EventInterceptor<?> interceptor,
            Set<? extends Enum> setTypes)
        {
        Consumer<EventDispatcher> adder = dispatcher ->
            {
            Set<Enum> set = new HashSet<>(setTypes);
            set.retainAll(dispatcher.getSupportedTypes());
            if (!set.isEmpty())
                {
                dispatcher.addEventInterceptor(sIdentifier, interceptor, set, false);
                }
            };
        f_mapInterceptors.put(sIdentifier, adder);
        f_setDispatchers.forEach(adder);
        }

    // ----- EventDispatcherRegistry methods --------------------------------

    @Override
    public synchronized void registerEventDispatcher(EventDispatcher dispatcher)
        {
        f_setDispatchers.add(dispatcher);
        f_mapInterceptors.values().forEach(adder -> adder.accept(dispatcher));
        }

    // ----- data members ---------------------------------------------------

    /**
     * The registered dispatchers.
     */
    private final Set<EventDispatcher> f_setDispatchers = new CopyOnWriteArraySet<>();

    /**
     * By identifier, what adds a registered interceptor to a dispatcher.
     */
    private final Map<String, Consumer<EventDispatcher>> f_mapInterceptors = new LinkedHashMap<>();
    }
