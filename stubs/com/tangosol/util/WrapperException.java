// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * An unchecked exception wrapping another throwable.
 */
public class WrapperException
        extends RuntimeException
    {
    /**
     * Wrap the throwable.
     */
    public WrapperException(Throwable e)
        {
        super(e);
        }
    }
