// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.base;

/**
 * An object holding resources that are freed by {@link #dispose()}.
 */
public interface Disposable
    {
    /**
     * Free the resources held by this object.
     */
    void dispose();
    }
