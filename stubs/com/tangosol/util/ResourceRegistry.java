// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * A registry of shared resources, one per class.
 */
public interface ResourceRegistry
    {
    /**
     * Return the resource registered for the class, or null.
     */
    <R> R getResource(Class<R> clzResource);

    /**
     * Register the resource for the class and return the name it is registered under.
     */
    <R> String registerResource(Class<R> clzResource, R resource);
    }
