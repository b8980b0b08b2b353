// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;
import com.tangosol.net.SocketAddressProvider;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;

/**
 * Builds a {@link SocketAddressProvider} that hands out each configured address once, in order.
 */
public class WrapperSocketAddressProviderBuilder
        implements ParameterizedBuilder<SocketAddressProvider>
    {
    /**
     * @param bldr  the configured addresses
     */
    public WrapperSocketAddressProviderBuilder(AddressProviderBuilder bldr)
        {
        f_bldr = bldr;
        }

    @Override
    public SocketAddressProvider realize(ParameterResolver resolver, ClassLoader loader, ParameterList listParams)
        {
        final List<InetSocketAddress> listAddress = f_bldr.getAddresses();
        return new SocketAddressProvider()
            {
            @Override
            public SocketAddress getNextAddress()
                {
                return m_iNext < listAddress.size() ? listAddress.get(m_iNext++) : null;
                }

            private int m_iNext;
            };
        }

    private final AddressProviderBuilder f_bldr;
    }
