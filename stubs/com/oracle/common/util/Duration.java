// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.util;

/**
 * A length of time; only its unit enum is used.
 */
public class Duration
    {
    // ----- inner enum: Magnitude ------------------------------------------

    /**
     * A unit of time.
     */
    public enum Magnitude
        {
        /**
         * Milliseconds.
         */
        MILLI
        }
    }
