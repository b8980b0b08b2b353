// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util;

import com.tangosol.internal.federation.Federation;
import com.tangosol.net.Cluster;
import com.tangosol.run.xml.XmlElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local name service: names bound here are looked up by other clusters over TCP, at the
 * address that the local participant's own remote-addresses name. A lookup is one connection:
 * the name as UTF, answered by a flag and, when bound, the value's string as UTF.
 */
public class NameService
        implements com.tangosol.net.NameService
    {
    public void setOperationalContext(Cluster cluster)
        {
        }

    /**
     * @param xml  the service's configuration; the stand-in needs none
     */
    public void configure(XmlElement xml)
        {
        }

    @Override
    public synchronized void start()
        {
        InetSocketAddress address = (InetSocketAddress) Federation.getInstance().getLocalParticipant()
                .getAddressProviderBuilder().realize(null, null, null).getNextAddress();
        try
            {
            m_socketServer = new ServerSocket();
            m_socketServer.setReuseAddress(true);
            m_socketServer.bind(address);
            }
        catch (IOException e)
            {
            throw new IllegalStateException("Name service cannot listen on " + address + ": " + e, e);
            }
        Thread thread = new Thread(this::accept, "NameService");
        thread.setDaemon(true);
        thread.start();
        }

    @Override
    public synchronized void shutdown()
        {
        try
            {
            m_socketServer.close();
            }
        catch (IOException | RuntimeException e)
            {
            // already closed
            }
        }

    @Override
    public void bind(String sName, Object o)
        {
        f_mapBound.put(sName, o);
        }

    @Override
    public void unbind(String sName)
        {
        f_mapBound.remove(sName);
        }

    @Override
    public Object lookup(String sName)
        {
        return f_mapBound.get(sName);
        }

    /**
     * Answer lookups until the service is shut down.
     */
    private void accept()
        {
        while (!m_socketServer.isClosed())
            {
            try (Socket socket = m_socketServer.accept())
                {
                DataInputStream  in  = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                Object           o   = lookup(in.readUTF());
                out.writeBoolean(o != null);
                if (o != null)
                    {
                    out.writeUTF(o.toString());
                    }
                out.flush();
                }
            catch (IOException e)
                {
                // a failed lookup concerns its client only
                }
            }
        }

    private volatile ServerSocket m_socketServer;

    private final Map<String, Object> f_mapBound = new ConcurrentHashMap<>();
    }
