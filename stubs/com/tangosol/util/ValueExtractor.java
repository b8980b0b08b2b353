// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * Derives a value from an object.
 */
public interface ValueExtractor
    {
    /**
     * Return the value derived from the target.
     */
    Object extract(Object oTarget);
    }
