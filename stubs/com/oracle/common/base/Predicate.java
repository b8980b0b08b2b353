// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.base;

/**
 * A test on a value.
 *
 * @param <T>  the value type
 */
public interface Predicate<T>
    {
    /**
     * Test the value.
     *
     * @param o  the value
     *
     * @return true if the value passes
     */
    boolean evaluate(T o);
    }
