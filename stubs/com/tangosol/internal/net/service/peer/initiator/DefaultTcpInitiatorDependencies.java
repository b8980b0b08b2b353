// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.internal.net.service.peer.initiator;

import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.net.SocketProvider;

/**
 * How a client service reaches a remote service over TCP.
 */
public class DefaultTcpInitiatorDependencies
        implements InitiatorDependencies
    {
    @Override
    public ParameterizedBuilder<SocketAddressProvider> getRemoteSocketAddressProviderBuilder()
        {
        return m_bldrAddress;
        }

    public DefaultTcpInitiatorDependencies setRemoteSocketAddressProviderBuilder(ParameterizedBuilder<SocketAddressProvider> bldr)
        {
        m_bldrAddress = bldr;
        return this;
        }

    public DefaultTcpInitiatorDependencies setSocketProvider(SocketProvider provider)
        {
        return this;
        }

    private ParameterizedBuilder<SocketAddressProvider> m_bldrAddress;
    }
