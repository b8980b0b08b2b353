// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.builder;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The configured socket addresses of a {@code <remote-addresses>} element: each
 * {@code <socket-address>} with its {@code <address>} and {@code <port>}.
 */
public class AddressProviderBuilder
    {
    /**
     * Add an address.
     *
     * @param sAddress  the host address
     * @param nPort     the port
     *
     * @return this builder
     */
    public AddressProviderBuilder addAddress(String sAddress, int nPort)
        {
        f_listAddress.add(new InetSocketAddress(sAddress, nPort));
        return this;
        }

    /**
     * @return the configured addresses, in order
     */
    public List<InetSocketAddress> getAddresses()
        {
        return Collections.unmodifiableList(f_listAddress);
        }

    private final List<InetSocketAddress> f_listAddress = new ArrayList<>();
    }
