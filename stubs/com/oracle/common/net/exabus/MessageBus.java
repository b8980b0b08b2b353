// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.net.exabus;

import com.oracle.common.base.Collector;
import com.oracle.common.io.BufferSequence;

/**
 * Delivers messages between end points and reports what happens as
 * {@link Event}s to a collector.
 */
public interface MessageBus
    {
    /**
     * Set the collector of this bus's events (before {@link #open()}).
     *
     * @param collector  the collector
     */
    void setEventCollector(Collector<Event> collector);

    /**
     * Start the bus; raises OPEN.
     */
    void open();

    /**
     * Stop the bus and drop every connection.
     */
    void close();

    /**
     * Return the local end point (null before {@link #open()}).
     *
     * @return the local end point
     */
    EndPoint getLocalEndPoint();

    /**
     * Connect to a peer; a failure is reported as DISCONNECT.
     *
     * @param peer  the peer
     */
    void connect(EndPoint peer);

    /**
     * Drop the connections to a peer; raises DISCONNECT.
     *
     * @param peer  the peer
     */
    void disconnect(EndPoint peer);

    /**
     * Forget a peer after its DISCONNECT was handled.
     *
     * @param peer  the peer
     */
    void release(EndPoint peer);

    /**
     * Send a message to a connected peer.
     *
     * @param peer     the peer
     * @param bufseq   the message
     * @param receipt  if not null, returned in a RECEIPT event once sent
     */
    void send(EndPoint peer, BufferSequence bufseq, Object receipt);

    /**
     * Push out messages sent so far.
     */
    void flush();
    }
