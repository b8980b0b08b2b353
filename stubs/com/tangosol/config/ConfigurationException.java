// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config;

/**
 * A configuration error, with advice on how to mend it.
 */
public class ConfigurationException
        extends RuntimeException
    {
    /**
     * @param sProblem  what is wrong
     * @param sAdvice   how to mend it
     */
    public ConfigurationException(String sProblem, String sAdvice)
        {
        super(sProblem + " (" + sAdvice + ")");
        }
    }
