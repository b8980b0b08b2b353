// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.unit;

import com.oracle.common.util.Duration;

/**
 * A configured number of milliseconds, such as "500", "500ms" or "2s".
 */
public class Millis
    {
    /**
     * @param sValue  the number of milliseconds, optionally followed by "ms", or seconds with "s"
     */
    public Millis(String sValue)
        {
        String s = sValue.trim();
        f_cMillis = s.endsWith("ms") ? Long.parseLong(s.substring(0, s.length() - 2).trim())
                  : s.endsWith("s")  ? Long.parseLong(s.substring(0, s.length() - 1).trim()) * 1000L
                  : Long.parseLong(s);
        }

    /**
     * @param magnitude  the unit to return (milliseconds)
     *
     * @return the value in that unit
     */
    public long as(Duration.Magnitude magnitude)
        {
        return f_cMillis;
        }

    private final long f_cMillis;
    }
