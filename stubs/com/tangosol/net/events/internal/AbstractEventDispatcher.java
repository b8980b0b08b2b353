// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events.internal;

import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventInterceptor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A dispatcher that keeps, per supported event type, the ordered list of its interceptors.
 * Subclasses raise an event by passing that list to {@link AbstractEvent#dispatch}.
 */
public class AbstractEventDispatcher
        implements EventDispatcher
    {
    /**
     * Create a dispatcher for the event types.
     */
    public AbstractEventDispatcher(Set<Enum> setTypes)
        {
        f_setTypes = new HashSet<>(setTypes);
        }

    // ----- EventDispatcher methods ----------------------------------------

    /**
     * {@inheritDoc}
     * <p>
     * An interceptor registered before under the same identifier is replaced.
     *
     * @throws IllegalArgumentException if a type is not supported by this dispatcher
     */
    @Override
    public synchronized void addEventInterceptor(String sIdentifier, EventInterceptor<?> interceptor,
            Set<? extends Enum> setTypes, boolean fFirst)
        {
        NamedEventInterceptor<?> named = new NamedEventInterceptor<>(sIdentifier, interceptor);

        for (Enum type : setTypes)
            {
            if (!f_setTypes.contains(type))
                {
                throw new IllegalArgumentException("Event type " + type + " is not supported by " + this);
                }

            List<NamedEventInterceptor<?>> list =
                    f_mapInterceptors.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());

            list.removeIf(i -> i.getRegisteredName().equals(sIdentifier));
            list.add(fFirst ? 0 : list.size(), named);
            }
        }

    @Override
    public Set<Enum> getSupportedTypes()
        {
        return f_setTypes;
        }

    // ----- AbstractEventDispatcher methods --------------------------------

    /**
     * Return the interceptors by event type, in the order they are called;
     * a type without interceptors has no entry.
     */
    protected Map<Enum, List<NamedEventInterceptor<?>>> getInterceptorMap()
        {
        return f_mapInterceptors;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The supported event types.
     */
    private final Set<Enum> f_setTypes;

    /**
     * The interceptors by event type.
     */
    private final Map<Enum, List<NamedEventInterceptor<?>>> f_mapInterceptors = new ConcurrentHashMap<>();
    }
