// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * A condition on an object (for caches, on an entry's value).
 */
public interface Filter
    {
    /**
     * Return true if the object satisfies the condition.
     */
    boolean evaluate(Object o);
    }
