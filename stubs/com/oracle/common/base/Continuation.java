// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.base;

/**
 * A callback run once a result is ready.
 *
 * @param <R>  the result type
 */
public interface Continuation<R>
    {
    /**
     * Resume with the given result.
     *
     * @param r  the result
     */
    void proceed(R r);
    }
