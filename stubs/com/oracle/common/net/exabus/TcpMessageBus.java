// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.net.exabus;

import com.oracle.common.base.Collector;
import com.oracle.common.io.BufferSequence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link MessageBus} over TCP on the loopback interface.
 * <p>
 * {@link #open()} listens on 127.0.0.1 (any free port); the local end point is
 * {@code tmb://127.0.0.1:PORT}. Each connection starts with a handshake frame
 * holding the connecting side's canonical name; then each message is one
 * frame (4-byte length, then the bytes). Per connection one thread reads
 * (MESSAGE events, in order) and one writes the queued messages (then RECEIPT).
 * A peer may have several connections (one per direction); DISCONNECT is
 * raised when its last one is gone.
 * <p>
 * Backlog events come from the bus' own counts. Per peer, the messages queued
 * and not yet written: above a high mark BACKLOG_EXCESSIVE is raised for the
 * peer once, and BACKLOG_NORMAL once the writers bring it down to a low mark.
 * Locally, the MESSAGE events raised and not yet disposed: above a high mark
 * one BACKLOG_EXCESSIVE is raised for the local end point, and BACKLOG_NORMAL
 * once that event is disposed. The marks are constants; the system properties
 * grid.bus.backlog.high, grid.bus.backlog.low and grid.bus.backlog.local may
 * lower them (the remote high and low marks, the local high mark).
 */
public class TcpMessageBus
        implements MessageBus
    {
    /**
     * Construct an unopened bus.
     */
    public TcpMessageBus()
        {
        }

    // ----- MessageBus methods ---------------------------------------------

    @Override
    public void setEventCollector(Collector<Event> collector)
        {
        m_collector = collector;
        }

    @Override
    public void open()
        {
        ServerSocket server;
        synchronized (this)
            {
            if (m_server != null || m_fClosed)
                {
                throw new IllegalStateException("bus was already opened");
                }
            try
                {
                server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                }
            catch (IOException e)
                {
                throw new IllegalStateException("cannot listen on 127.0.0.1", e);
                }
            m_server  = server;
            m_epLocal = TcpEndPoint.of("tmb://127.0.0.1:" + server.getLocalPort());
            }
        startThread("Acceptor", () -> accept(server));
        emit(Event.Type.OPEN, m_epLocal, null);
        }

    @Override
    public void close()
        {
        List<Connection> listConn = new ArrayList<>();
        synchronized (this)
            {
            m_fClosed = true;
            closeQuietly(m_server);
            f_mapConn.values().forEach(listConn::addAll);
            }
        listConn.forEach(conn -> closeQuietly(conn.f_socket));
        }

    @Override
    public EndPoint getLocalEndPoint()
        {
        return m_epLocal;
        }

    @Override
    public void connect(EndPoint peer)
        {
        TcpEndPoint ep = (TcpEndPoint) peer;
        synchronized (this)
            {
            if (m_server == null || m_fClosed)
                {
                throw new IllegalStateException("bus is not open");
                }
            if (f_mapConn.containsKey(ep))
                {
                return;
                }
            }
        Socket socket = new Socket();
        try
            {
            socket.connect(new InetSocketAddress(ep.f_sHost, ep.f_nPort), CONNECT_TIMEOUT_MILLIS);
            Connection conn = new Connection(ep, socket);
            writeFrame(conn.f_out, m_epLocal.getCanonicalName().getBytes(StandardCharsets.UTF_8));
            conn.f_out.flush();
            if (register(conn))
                {
                conn.start();
                }
            }
        catch (IOException e)
            {
            closeQuietly(socket);
            // reported later, as by a bus whose connects complete asynchronously:
            // the caller records the end point once connect() returns
            startThread("ConnectFailed", () ->
                {
                try
                    {
                    Thread.sleep(FAILURE_DELAY_MILLIS);
                    }
                catch (InterruptedException eInterrupt)
                    {
                    Thread.currentThread().interrupt();
                    }
                emit(Event.Type.DISCONNECT, ep, null);
                });
            }
        }

    @Override
    public void disconnect(EndPoint peer)
        {
        for (Connection conn : connections(peer))
            {
            closeQuietly(conn.f_socket);
            }
        }

    @Override
    public void release(EndPoint peer)
        {
        // nothing to free: a peer's state goes with its last connection
        }

    @Override
    public void send(EndPoint peer, BufferSequence bufseq, Object receipt)
        {
        for (Connection conn : connections(peer))
            {
            if (conn.enqueue(bufseq, receipt))
                {
                return;
                }
            }
        throw new IllegalStateException("not connected to " + peer);
        }

    @Override
    public void flush()
        {
        // nothing to do: the writer threads send each message once queued
        }

    // ----- internal -------------------------------------------------------

    /**
     * Accept connections until the server socket is closed.
     */
    private void accept(ServerSocket server)
        {
        while (true)
            {
            Socket socket;
            try
                {
                socket = server.accept();
                }
            catch (IOException e)
                {
                return;
                }
            startThread("Handshake", () ->
                {
                try
                    {
                    DataInputStream in   = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    String          sName = new String(readFrame(in), StandardCharsets.UTF_8);
                    Connection      conn = new Connection(TcpEndPoint.of(sName), socket, in);
                    if (register(conn))
                        {
                        conn.start();
                        }
                    }
                catch (IOException | RuntimeException e)
                    {
                    closeQuietly(socket);
                    }
                });
            }
        }

    /**
     * Add a connection to its peer's list, unless the bus is closed (the
     * connection is then closed).
     */
    private synchronized boolean register(Connection conn)
        {
        if (m_fClosed)
            {
            closeQuietly(conn.f_socket);
            return false;
            }
        f_mapConn.computeIfAbsent(conn.f_peer, ep -> new ArrayList<>()).add(conn);
        return true;
        }

    /**
     * Remove a connection; return true if it was its peer's last one.
     */
    private synchronized boolean unregister(Connection conn)
        {
        List<Connection> listConn = f_mapConn.get(conn.f_peer);
        if (listConn == null || !listConn.remove(conn))
            {
            return false;
            }
        if (listConn.isEmpty())
            {
            f_mapConn.remove(conn.f_peer);
            return true;
            }
        return false;
        }

    /**
     * Return a copy of a peer's connections.
     */
    private synchronized List<Connection> connections(EndPoint peer)
        {
        List<Connection> listConn = f_mapConn.get(peer);
        return listConn == null ? new ArrayList<>() : new ArrayList<>(listConn);
        }

    /**
     * Return a peer's backlog.
     */
    private synchronized Backlog backlog(EndPoint peer)
        {
        return f_mapBacklog.computeIfAbsent(peer, Backlog::new);
        }

    /**
     * Pass an event to the collector.
     */
    private void emit(Event.Type type, EndPoint ep, Object oContent)
        {
        Collector<Event> collector = m_collector;
        if (collector != null)
            {
            collector.add(new BusEvent(type, ep, oContent));
            }
        }

    /**
     * Start a daemon thread.
     */
    private static void startThread(String sName, Runnable task)
        {
        Thread thread = new Thread(task, "TcpMessageBus:" + sName);
        thread.setDaemon(true);
        thread.start();
        }

    private static byte[] readFrame(DataInputStream in)
            throws IOException
        {
        int cb = in.readInt();
        if (cb < 0)
            {
            throw new IOException("bad frame length " + cb);
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        return ab;
        }

    private static void writeFrame(DataOutputStream out, byte[] ab)
            throws IOException
        {
        out.writeInt(ab.length);
        out.write(ab);
        }

    private static void closeQuietly(Closeable closeable)
        {
        try
            {
            if (closeable != null)
                {
                closeable.close();
                }
            }
        catch (IOException e)
            {
            // already closed
            }
        }

    // ----- inner class: Connection ----------------------------------------

    /**
     * One TCP connection to a peer, after the handshake.
     */
    private class Connection
        {
        Connection(TcpEndPoint peer, Socket socket)
                throws IOException
            {
            this(peer, socket, new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            }

        Connection(TcpEndPoint peer, Socket socket, DataInputStream in)
                throws IOException
            {
            socket.setTcpNoDelay(true);
            f_peer   = peer;
            f_socket = socket;
            f_in     = in;
            f_out    = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            f_backlog = backlog(peer);
            }

        /**
         * Start the reader and writer threads.
         */
        void start()
            {
            startThread("Writer:" + f_peer, this::write);
            startThread("Reader:" + f_peer, this::read);
            }

        /**
         * Queue a message; return false if the connection is closed.
         */
        synchronized boolean enqueue(BufferSequence bufseq, Object receipt)
            {
            if (m_fClosed)
                {
                return false;
                }
            f_backlog.change(1);
            f_queue.add(new Object[] {bufseq, receipt});
            return true;
            }

        /**
         * Raise MESSAGE for each frame until the connection fails, then clean up.
         */
        private void read()
            {
            try
                {
                while (true)
                    {
                    BufferSequence bufseq = new BufferSequence(readFrame(f_in));
                    f_cMessages.incrementAndGet();
                    emit(Event.Type.MESSAGE, f_peer, bufseq);
                    if (f_cMessages.get() > LOCAL_BACKLOG_HIGH && f_fLocalBacklog.compareAndSet(false, true))
                        {
                        emit(Event.Type.BACKLOG_EXCESSIVE, m_epLocal, null);
                        }
                    }
                }
            catch (IOException e)
                {
                // connection lost or closed
                }
            finally
                {
                List<Object[]> listUnsent = new ArrayList<>();
                synchronized (this)
                    {
                    m_fClosed = true;
                    f_queue.drainTo(listUnsent);
                    f_queue.add(STOP);
                    }
                closeQuietly(f_socket);
                f_backlog.change(-listUnsent.size());
                for (Object[] aoMsg : listUnsent)
                    {
                    if (aoMsg[1] != null)
                        {
                        emit(Event.Type.RECEIPT, f_peer, aoMsg[1]);
                        }
                    }
                if (unregister(this))
                    {
                    emit(Event.Type.DISCONNECT, f_peer, null);
                    }
                }
            }

        /**
         * Write the queued messages until stopped; a write error closes the socket.
         */
        private void write()
            {
            while (true)
                {
                Object[] aoMsg;
                try
                    {
                    aoMsg = f_queue.take();
                    }
                catch (InterruptedException e)
                    {
                    closeQuietly(f_socket);
                    return;
                    }
                if (aoMsg == STOP)
                    {
                    return;
                    }
                try
                    {
                    writeFrame(f_out, ((BufferSequence) aoMsg[0]).toByteArray());
                    f_out.flush();
                    }
                catch (IOException | RuntimeException e)
                    {
                    closeQuietly(f_socket);
                    }
                f_backlog.change(-1);
                if (aoMsg[1] != null)
                    {
                    emit(Event.Type.RECEIPT, f_peer, aoMsg[1]);
                    }
                }
            }

        /**
         * The peer.
         */
        final TcpEndPoint f_peer;

        /**
         * The peer's backlog, shared by its connections.
         */
        private final Backlog f_backlog;

        /**
         * The socket.
         */
        final Socket f_socket;

        /**
         * The socket's input, read by the reader thread only.
         */
        private final DataInputStream f_in;

        /**
         * The socket's output, written by the writer thread only (after the
         * handshake).
         */
        final DataOutputStream f_out;

        /**
         * Messages waiting for the writer: {BufferSequence, receipt}.
         */
        private final BlockingQueue<Object[]> f_queue = new LinkedBlockingQueue<>();

        /**
         * True once the connection stops taking messages.
         */
        private boolean m_fClosed;
        }

    // ----- inner class: Backlog -------------------------------------------

    /**
     * The messages queued to a peer and not yet written.
     */
    private class Backlog
        {
        Backlog(EndPoint peer)
            {
            f_peer = peer;
            }

        /**
         * Add to the count; raise BACKLOG_EXCESSIVE or BACKLOG_NORMAL where it
         * crosses a mark (under this lock, so that the two keep their order).
         */
        synchronized void change(int c)
            {
            m_cQueued += c;
            if (!m_fExcessive && m_cQueued > BACKLOG_HIGH)
                {
                m_fExcessive = true;
                emit(Event.Type.BACKLOG_EXCESSIVE, f_peer, null);
                }
            else if (m_fExcessive && m_cQueued <= BACKLOG_LOW)
                {
                m_fExcessive = false;
                emit(Event.Type.BACKLOG_NORMAL, f_peer, null);
                }
            }

        /**
         * The peer.
         */
        private final EndPoint f_peer;

        /**
         * The messages queued and not yet written.
         */
        private int m_cQueued;

        /**
         * True once BACKLOG_EXCESSIVE was raised, until BACKLOG_NORMAL.
         */
        private boolean m_fExcessive;
        }

    // ----- inner class: TcpEndPoint ---------------------------------------

    /**
     * An end point named {@code tmb://host:port}, equal to any other with the
     * same name.
     */
    static final class TcpEndPoint
            implements EndPoint
        {
        private TcpEndPoint(String sName, String sHost, int nPort)
            {
            f_sName = sName;
            f_sHost = sHost;
            f_nPort = nPort;
            }

        /**
         * Parse a canonical name.
         *
         * @param sName  the name
         *
         * @return the end point
         *
         * @throws IllegalArgumentException if the name is not a tmb address
         */
        static TcpEndPoint of(String sName)
            {
            int of = sName == null ? -1 : sName.lastIndexOf(':');
            if (of <= PREFIX.length() || !sName.startsWith(PREFIX))
                {
                throw new IllegalArgumentException("not a tmb end point: " + sName);
                }
            return new TcpEndPoint(sName, sName.substring(PREFIX.length(), of),
                                   Integer.parseInt(sName.substring(of + 1)));
            }

        @Override
        public String getCanonicalName()
            {
            return f_sName;
            }

        @Override
        public boolean equals(Object o)
            {
            return o instanceof TcpEndPoint && f_sName.equals(((TcpEndPoint) o).f_sName);
            }

        @Override
        public int hashCode()
            {
            return f_sName.hashCode();
            }

        @Override
        public String toString()
            {
            return f_sName;
            }

        /**
         * The canonical name.
         */
        private final String f_sName;

        /**
         * The host and port parsed from the name.
         */
        final String f_sHost;
        final int    f_nPort;

        /**
         * The scheme prefix of names.
         */
        private static final String PREFIX = "tmb://";
        }

    // ----- inner class: BusEvent ------------------------------------------

    /**
     * An event of this bus; disposing a MESSAGE frees its bytes, and disposing
     * a local BACKLOG_EXCESSIVE raises the local BACKLOG_NORMAL.
     */
    private class BusEvent
            implements Event
        {
        BusEvent(Type type, EndPoint ep, Object oContent)
            {
            f_type     = type;
            f_ep       = ep;
            m_oContent = oContent;
            }

        @Override
        public Type getType()
            {
            return f_type;
            }

        @Override
        public EndPoint getEndPoint()
            {
            return f_ep;
            }

        @Override
        public Object getContent()
            {
            return m_oContent;
            }

        @Override
        public Object dispose(boolean fTakeContent)
            {
            Object oContent;
            synchronized (this)
                {
                if (m_fDisposed)
                    {
                    return null;
                    }
                m_fDisposed = true;
                oContent    = m_oContent;
                m_oContent  = null;
                }
            if (f_type == Type.MESSAGE)
                {
                f_cMessages.decrementAndGet();
                }
            else if (f_type == Type.BACKLOG_EXCESSIVE && f_ep.equals(m_epLocal))
                {
                emit(Type.BACKLOG_NORMAL, f_ep, null);
                f_fLocalBacklog.set(false);
                }
            if (fTakeContent)
                {
                return oContent;
                }
            if (f_type == Type.MESSAGE && oContent != null)
                {
                ((BufferSequence) oContent).dispose();
                }
            return null;
            }

        @Override
        public void dispose()
            {
            dispose(false);
            }

        @Override
        public String toString()
            {
            return f_type + "(" + f_ep + ")";
            }

        /**
         * The type.
         */
        private final Type f_type;

        /**
         * The end point concerned.
         */
        private final EndPoint f_ep;

        /**
         * The content, null once disposed.
         */
        private Object m_oContent;

        /**
         * True once disposed.
         */
        private boolean m_fDisposed;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The event collector.
     */
    private volatile Collector<Event> m_collector;

    /**
     * The listening socket, set by open().
     */
    private ServerSocket m_server;

    /**
     * The local end point, set by open().
     */
    private volatile TcpEndPoint m_epLocal;

    /**
     * True once closed.
     */
    private boolean m_fClosed;

    /**
     * Live connections by peer.
     */
    private final Map<EndPoint, List<Connection>> f_mapConn = new HashMap<>();

    /**
     * The backlog of each peer.
     */
    private final Map<EndPoint, Backlog> f_mapBacklog = new HashMap<>();

    /**
     * The MESSAGE events raised and not yet disposed.
     */
    private final AtomicInteger f_cMessages = new AtomicInteger();

    /**
     * True while the local BACKLOG_EXCESSIVE is not disposed.
     */
    private final AtomicBoolean f_fLocalBacklog = new AtomicBoolean();

    // ----- constants ------------------------------------------------------

    /**
     * How long a connect may take.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    /**
     * The delay before a failed connect is reported.
     */
    private static final long FAILURE_DELAY_MILLIS = 100;

    /**
     * The queue entry that stops a writer.
     */
    private static final Object[] STOP = new Object[0];

    /**
     * The marks of the backlogs: above the high mark a peer's backlog is
     * excessive, at the low mark normal again; above the local mark the
     * local one is excessive.
     */
    private static final int BACKLOG_HIGH       = Integer.getInteger("grid.bus.backlog.high", 1000);
    private static final int BACKLOG_LOW        = Integer.getInteger("grid.bus.backlog.low", 100);
    private static final int LOCAL_BACKLOG_HIGH = Integer.getInteger("grid.bus.backlog.local", 1000);
    }
