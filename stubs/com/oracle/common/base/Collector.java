// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.base;

/**
 * Receives a stream of values.
 *
 * @param <V>  the value type
 */
public interface Collector<V>
    {
    /**
     * Add a value.
     *
     * @param value  the value
     */
    void add(V value);

    /**
     * Flush any values added so far.
     */
    void flush();
    }
