// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.internal.net.service.extend.remote;

import com.tangosol.internal.net.service.peer.initiator.InitiatorDependencies;

/**
 * The dependencies of a client of a remote service.
 */
public class DefaultRemoteServiceDependencies
    {
    /**
     * @return how the remote service is reached
     */
    public InitiatorDependencies getInitiatorDependencies()
        {
        return m_depsInitiator;
        }

    public DefaultRemoteServiceDependencies setInitiatorDependencies(InitiatorDependencies deps)
        {
        m_depsInitiator = deps;
        return this;
        }

    public DefaultRemoteServiceDependencies setProxyServiceName(String sName)
        {
        return this;
        }

    private InitiatorDependencies m_depsInitiator;
    }
