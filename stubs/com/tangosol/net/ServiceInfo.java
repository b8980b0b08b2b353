// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * The identity of a service.
 */
public interface ServiceInfo
    {
    /**
     * Return the service name.
     */
    public String getServiceName();

    /**
     * Return the service type.
     */
    public String getServiceType();
    }
