// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.events;

/**
 * Keeps the event interceptors of a cache factory.
 */
public interface InterceptorRegistry
    {
    }
