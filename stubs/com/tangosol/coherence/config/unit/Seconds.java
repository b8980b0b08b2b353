// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.unit;

import com.oracle.common.util.Duration;

/**
 * A configured number of seconds, such as "60" or "60s".
 */
public class Seconds
    {
    /**
     * @param sValue  the number of seconds, optionally followed by "s"
     */
    public Seconds(String sValue)
        {
        String s = sValue.trim();
        f_cSeconds = Long.parseLong(s.endsWith("s") ? s.substring(0, s.length() - 1).trim() : s);
        }

    /**
     * @param magnitude  the unit to return (milliseconds)
     *
     * @return the value in that unit
     */
    public long as(Duration.Magnitude magnitude)
        {
        return f_cSeconds * 1000L;
        }

    private final long f_cSeconds;
    }
