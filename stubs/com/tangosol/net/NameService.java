// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * Binds names to values so that other processes can look them up.
 */
public interface NameService
    {
    /**
     * Start the service.
     */
    public void start();

    /**
     * Stop the service.
     */
    public void shutdown();

    /**
     * Bind the name to the value.
     */
    public void bind(String sName, Object o)
            throws Exception;

    /**
     * Remove the binding of the name.
     */
    public void unbind(String sName)
            throws Exception;

    /**
     * Return the value bound to the name, or null.
     */
    public Object lookup(String sName)
            throws Exception;
    }
