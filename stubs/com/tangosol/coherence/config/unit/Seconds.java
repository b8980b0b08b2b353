// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.unit;

import com.oracle.common.util.Duration;

/**
 * A configured length of time in seconds, such as "60" or "60s", or in milliseconds with "ms".
 */
public class Seconds
    {
    /**
     * @param sValue  the number of seconds, optionally followed by "s", or milliseconds with "ms"
     */
    public Seconds(String sValue)
        {
        String s = sValue.trim();
        f_cMillis = s.endsWith("ms") ? Long.parseLong(s.substring(0, s.length() - 2).trim())
                  : Long.parseLong(s.endsWith("s") ? s.substring(0, s.length() - 1).trim() : s) * 1000L;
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
