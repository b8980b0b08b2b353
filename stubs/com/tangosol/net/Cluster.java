// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.net.management.Registry;
import com.tangosol.util.ResourceRegistry;

/**
 * The cluster this process belongs to.
 */
public interface Cluster
    {
    /**
     * Return the cluster name.
     */
    public String getClusterName();

    /**
     * Return the member of this process.
     */
    public Member getLocalMember();

    /**
     * Return the management registry, or null if management is off.
     */
    public Registry getManagement();

    /**
     * Return the registry of cluster-wide resources.
     */
    public ResourceRegistry getResourceRegistry();

    /**
     * Return true if the cluster is running.
     */
    public boolean isRunning();

    /**
     * Return the service of the given name, creating it (not started) with the given type.
     *
     * @param sName  the service name
     * @param sType  the service type
     *
     * @return the service
     */
    public Service ensureService(String sName, String sType);
    }
