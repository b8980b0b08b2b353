// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * Changes part of an object.
 */
public interface ValueUpdater
    {
    /**
     * Apply the value to the target.
     */
    void update(Object oTarget, Object oValue);
    }
