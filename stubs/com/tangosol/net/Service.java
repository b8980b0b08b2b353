// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.io.Serializer;

/**
 * A clustered service.
 */
public interface Service
    {
    /**
     * Return the cluster the service runs in.
     */
    public Cluster getCluster();

    /**
     * Return the name and type of the service.
     */
    public ServiceInfo getInfo();

    /**
     * Return the class loader of the service.
     */
    public ClassLoader getContextClassLoader();

    /**
     * Return the serializer of the service.
     */
    public Serializer getSerializer();
    }
