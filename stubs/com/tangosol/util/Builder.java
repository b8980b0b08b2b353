// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * Something that produces a value on demand.
 *
 * @param <T>  the type of the value
 */
public interface Builder<T>
    {
    /**
     * Produce the value.
     */
    T realize();
    }
