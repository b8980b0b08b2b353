// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events;

import java.util.Set;

/**
 * Keeps the event interceptors of a cache factory.
 */
public interface InterceptorRegistry
    {
    /**
     * Register the interceptor under the identifier for those of the event types that each
     * dispatcher raises, with the dispatchers registered before and after it; an interceptor
     * registered before under the same identifier is replaced.
     */
    public void registerEventInterceptor(String sIdentifier, EventInterceptor<?> interceptor,
            Set<? extends Enum> setTypes);
    }
