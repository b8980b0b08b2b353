// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.internal.net.service.peer.initiator;

import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.net.SocketAddressProvider;

/**
 * How a client service reaches a remote service.
 */
public interface InitiatorDependencies
    {
    /**
     * @return the builder of the remote addresses
     */
    public ParameterizedBuilder<SocketAddressProvider> getRemoteSocketAddressProviderBuilder();
    }
