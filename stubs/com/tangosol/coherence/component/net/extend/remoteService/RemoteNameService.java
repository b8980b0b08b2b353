// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.extend.remoteService;

import com.tangosol.internal.net.service.extend.remote.DefaultRemoteServiceDependencies;
import com.tangosol.net.Cluster;
import com.tangosol.net.NameService;
import com.tangosol.net.SocketAddressProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * A client of another cluster's name service: a lookup asks the first configured address
 * that answers (see the local name service for the exchange).
 */
public class RemoteNameService
        implements NameService
    {
    public void setOperationalContext(Cluster cluster)
        {
        }

    public void setDependencies(DefaultRemoteServiceDependencies deps)
        {
        m_deps = deps;
        }

    @Override
    public void start()
        {
        }

    @Override
    public void shutdown()
        {
        }

    @Override
    public void bind(String sName, Object o)
        {
        throw new UnsupportedOperationException("a remote name service is read only");
        }

    @Override
    public void unbind(String sName)
        {
        throw new UnsupportedOperationException("a remote name service is read only");
        }

    @Override
    public Object lookup(String sName)
            throws IOException
        {
        // This stub opens a plain socket for each lookup and trades the name and the answer as UTF
        // strings, unlike the product's remote name service, which sends its lookup request over
        // an Extend connection.
        SocketAddressProvider provider = m_deps.getInitiatorDependencies()
                .getRemoteSocketAddressProviderBuilder().realize(null, null, null);
        for (SocketAddress address = provider.getNextAddress(); address != null; address = provider.getNextAddress())
            {
            try (Socket socket = new Socket())
                {
                socket.connect(address, CONNECT_TIMEOUT);
                socket.setSoTimeout(CONNECT_TIMEOUT);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(sName);
                out.flush();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                return in.readBoolean() ? in.readUTF() : null;
                }
            catch (IOException e)
                {
                // try the next address
                }
            }
        throw new ConnectException("No name service answers at the configured addresses");
        }

    private static final int CONNECT_TIMEOUT = 5000;

    private DefaultRemoteServiceDependencies m_deps;
    }
