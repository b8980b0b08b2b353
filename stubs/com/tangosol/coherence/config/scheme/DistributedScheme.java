// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.scheme;

import com.tangosol.config.annotation.Injectable;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.BackingMapManager;
import com.tangosol.net.Cluster;
import com.tangosol.net.ConfigurableCacheFactory;
import com.tangosol.net.Service;

/**
 * The scheme of a partitioned cache service.
 */
public class DistributedScheme
        implements CachingScheme
    {
    @Override
    public String getSchemeName()
        {
        return m_sSchemeName;
        }

    /**
     * @param sName  the scheme's name
     */
    @Injectable
    public void setSchemeName(String sName)
        {
        m_sSchemeName = sName;
        }

    /**
     * @return the name of the service the scheme's caches live in
     */
    public String getServiceName()
        {
        return m_sServiceName;
        }

    /**
     * @param sName  the name of the service
     */
    @Injectable
    public void setServiceName(String sName)
        {
        m_sServiceName = sName;
        }

    /**
     * @return the type of the service
     */
    public String getServiceType()
        {
        return "DistributedCache";
        }

    /**
     * Create (or find) the scheme's service in the cluster; it is not started.
     *
     * @param resolver  resolves configuration parameters
     * @param loader    the class loader
     * @param cluster   the cluster
     *
     * @return the service
     */
    public Service realizeService(ParameterResolver resolver, ClassLoader loader, Cluster cluster)
        {
        return cluster.ensureService(getServiceName(), getServiceType());
        }

    /**
     * Create the manager of the service's backing maps.
     *
     * @param factory  the cache factory
     *
     * @return the manager
     */
    public BackingMapManager realizeBackingMapManager(ConfigurableCacheFactory factory)
        {
        throw new UnsupportedOperationException("only federated schemes are configured here");
        }

    private String m_sSchemeName;

    private String m_sServiceName;
    }
