// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events;

import java.util.Set;

/**
 * Raises events and hands them to the interceptors registered for their types.
 */
public interface EventDispatcher
    {
    /**
     * Register the interceptor under the identifier for the event types; fFirst puts it
     * ahead of the interceptors already registered, else after them.
     */
    public void addEventInterceptor(String sIdentifier, EventInterceptor<?> interceptor,
            Set<? extends Enum> setTypes, boolean fFirst);

    /**
     * Return the event types this dispatcher raises.
     */
    public Set<Enum> getSupportedTypes();
    }
