/*
 * Carries bus messages as fragments through MQL remote queues, using the inherited socket only for
 * a one-time handshake and, optionally, to notice end of stream. Each fragment starts with an
 * 18-byte header: destination id, source id, connection sequence byte and type byte. send() cuts a
 * message into fragments under a shared connection lock and queues it on f_queueTxTask; flush() in
 * the foreground or BacklogTransmitter in the background takes the three-state f_lockTx and runs
 * those tasks, which hand fragments to each connection's queue or park them in its backlog.
 * Completions adjust the shared outstanding counters, and failures trigger resend behind a sync
 * fragment with a new connection sequence. Inbound fragments reach FragmentCollector, which
 * applies credit and sync control fragments, drops stale or duplicate ones, and reassembles the
 * rest into MESSAGE events whose disposal hands receive credits back to the sender.
 */
package com.oracle.common.internal.net.ipclw.lightbus;

import com.oracle.common.base.Collector;
import com.oracle.common.base.Continuation;
import com.oracle.common.base.Holder;
import com.oracle.common.base.SimpleHolder;
import com.oracle.common.collections.CopyOnWriteLongArray;
import com.oracle.common.collections.LongArray;
import com.oracle.common.internal.continuations.AbstractContinuationFrame;
import com.oracle.common.internal.net.ipclw.mql.Context;
import com.oracle.common.internal.net.ipclw.mql.KeyRegistry;
import com.oracle.common.internal.net.ipclw.mql.KeyedBufferSequence;
import com.oracle.common.internal.net.ipclw.mql.LocalQueue;
import com.oracle.common.internal.net.ipclw.mql.MessageQueue;
import com.oracle.common.internal.net.ipclw.mql.MultiInterfaceKeyRegistry;
import com.oracle.common.internal.net.ipclw.mql.RegistrationKey;
import com.oracle.common.internal.net.ipclw.mql.RemoteQueue;
import com.oracle.common.internal.net.socketbus.AbstractSocketBus;
import com.oracle.common.io.BufferManager;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceInputStream;
import com.oracle.common.io.BufferSequenceOutputStream;
import com.oracle.common.io.Buffers;
import com.oracle.common.io.MultiBufferSequence;
import com.oracle.common.io.SingleBufferSequence;
import com.oracle.common.net.InetSocketAddress32;
import com.oracle.common.net.SelectionService;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.Event;
import com.oracle.common.net.exabus.MessageBus;
import com.oracle.common.net.exabus.util.PollingEventCollector;
import com.oracle.common.net.exabus.util.SimpleEvent;
import com.oracle.common.net.exabus.util.UrlEndPoint;
import com.oracle.common.util.Bandwidth;
import com.oracle.common.util.Duration;
import com.oracle.common.util.MemorySize;

import java.io.EOFException;
import java.io.IOException;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

/**
 * A {@link MessageBus} which transmits message fragments over MQL queues; the
 * socket connection is only used for the initial handshake (byte order,
 * fragment size, send credits and queue name) and optionally for detecting
 * the death of the peer.
 */
public class LightMessageBus
        extends AbstractSocketBus
        implements MessageBus {
    /**
     * Create a Light MessageBus.
     *
     * @param driver         the associated LightBusDriver
     * @param pointLocal     the UrlEndPoint to bind the local end of the bus
     *
     * @throws IOException   on a network I/O failure
     */
    public LightMessageBus(LightBusDriver driver, UrlEndPoint pointLocal)
            throws IOException {
        super(driver.f_driverSocket, pointLocal);

        // The context copies the driver's MQL settings but is bound to the IP of the local
        // endpoint, so transmission uses the interface the bus is addressed on; the local address
        // must be an InetSocketAddress32 or the cast fails.
        Context.DefaultDependencies deps = new Context.DefaultDependencies(
            driver.getDependencies().getMqlDependencies())
                .setInetAddress(((InetSocketAddress32) pointLocal.getAddress()).getAddress());

        driver.configureContext(deps);

        BufferManager mgr = f_mgr = deps.getBufferManager();

        // With the value 4 bit clear in the context flags, f_regKey stays null, header and buffer
        // keys are null and queue sends pass 0 as their last argument; otherwise the registry is
        // the manager itself, or its per-interface registry when the manager serves several
        // interfaces.
        f_regKey = (deps.getFlags() & 4) == 0 ? null
                : (mgr instanceof MultiInterfaceKeyRegistry)
                  ? ((MultiInterfaceKeyRegistry) mgr).getRegistry(deps.getInetAddress())
                  : (KeyRegistry) mgr;

        f_driver          = driver;
        f_ctxTx           = new Context(deps);

        f_cMicrosBusyFlush = driver.getDependencies().getBusyFlushMicros();
        f_cMicrosBusyBackgroundFlush = driver.getDependencies().getBusyBackgroundFlushMicros();
        // The interval is narrowed to int; zero disables the periodic background flush that onOpen
        // would otherwise schedule.
        f_cMillisAutoFlush = (int) driver.getDependencies().getAutoFlushIntervalMillis();
        f_cbAutoFlush = driver.getDependencies().getAutoFlushByteThreshold();

        // connects are only deferred if the number of concurrent connects is limited
        f_listConnectDeferred = driver.getDependencies().getConcurrentConnectLimit() <= 0 ? null :
                new LinkedList<MessageConnection>();

        // Bus-wide cap on fragments handed to queues but not yet completed; send() also flushes
        // early once buffered fragments pass a third of it.
        f_cFragTxLimit = f_ctxTx.getDependencies().getMaximumOutstandingMessageCount();
        // a write space of zero means unlimited
        long cbTxLimit = f_ctxTx.getDependencies().getMaximumWriteSpaceBytes();
        f_cbTxLimit = cbTxLimit == 0 ? Long.MAX_VALUE : cbTxLimit;
        // A single connection may hold an eighth of the bus byte window, but never less than one
        // maximum-size message; for example an 8 MiB window with 64 KiB messages gives 1 MiB per
        // connection, and an unlimited window gives Long.MAX_VALUE / 8.
        f_cbTxLimitConn = Math.max(f_ctxTx.getDependencies().getMaximumMessageSizeBytes(), f_cbTxLimit / 8);
        // Once this many fragments are outstanding, a foreground flush drains completions before
        // sending more.
        f_cAckPollLimit = driver.getDependencies().getAckPollLimit();

        f_ctxTx.open();
        // The one-byte direct wakeup buffer is shared with the context: wakeupTx writes 1 into it
        // to cut a busy wait short, and the await paths below write 0 back after spinning.
        f_ctxTx.setWakeupBuffer(f_bufTxWakeup);

        // A temporary callback records the channel the context reports through onInterest; the
        // first await triggers that report, after which the callback is removed again so later
        // interest changes go to BacklogTransmitter instead.
        final Holder<SelectableChannel> holderChan = new SimpleHolder<SelectableChannel>();
        f_ctxTx.setSelectorCallback(new Context.SelectorCallback() {
            public void onInterest(SelectableChannel chan, int nOps)
                    throws IOException {
                holderChan.set(chan);
            }
        });

        // trigger a re-register in order to get a channel
        f_ctxTx.await(0, 0);
        // scheduleTxTask keys every timer and background task of this bus to this channel.
        f_ctxTxChan = holderChan.get();
        f_ctxTx.setSelectorCallback(null);
        f_ctxTx.await(0, 0);
    }

    // ----- AbstractSocketBus methods --------------------------------------

    protected UrlEndPoint verifyEndPoint(EndPoint peer) {
        // The peer passes the base class checks first and is then vetted by the driver, which
        // returns the endpoint actually used.
        return f_driver.verifyPeer(super.verifyEndPoint(peer));
    }

    protected void onOpen() {
        super.onOpen();

        final UrlEndPoint pointThis = (UrlEndPoint) getLocalEndPoint();

        // Inbound fragments are delivered to this collector under the id getId computes for the
        // local endpoint; onClose registers null under the same id to detach it.
        f_driver.registerFragmentCollector(getId(pointThis), new FragmentCollector());

        getLogger().log(makeRecord(Level.FINE,
                "{0} opened {1}", getLocalEndPoint(), f_ctxTx));

        Collector<Event> collector = getEventCollector();
        // For a polling event collector one receiver is created up front and bound to it;
        // MessageConnection.open then attaches every connection to that receiver instead of
        // acquiring its own, and the IOException is rethrown unchecked because onOpen cannot throw
        // it.
        if (collector instanceof PollingEventCollector) {
            try {
                getLogger().log(Level.FINE, "{0} binding to PollingEventCollector {1}",
                        new Object[] { pointThis, collector.getClass().getName() });

                LightBusDriver.Receiver receiver = f_driver.makeReceiver(
                        ((InetSocketAddress32) pointThis.getAddress()).getAddress(), -1);
                m_receiverPolling = receiver;

                ((PollingEventCollector) collector).bind(receiver);
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        // The periodic task runs process(true), which skips the busy completion poll and relies on
        // selector wakeups instead; rescheduling sits in finally so an exception in one run does
        // not stop later runs.
        if (f_cMillisAutoFlush != 0) {
            scheduleTxTask(new Runnable() {
                public void run() {
                    try {
                        f_taskTx.process(true);
                    }
                    finally {
                        scheduleTxTask(this, f_cMillisAutoFlush);
                    }
                }
            }, f_cMillisAutoFlush);
        }

        // The task reschedules itself before logging, so a failure while formatting the statistics
        // does not end the series; each log line also resets the rate intervals that toString
        // reports.
        final long cMillisStats = f_driver.getDependencies().getStatisticsLoggingIntervalMillis();
        if (cMillisStats > 0) {
            scheduleTxTask(new Runnable() {
                public void run() {
                    scheduleTxTask(this, cMillisStats);
                    getLogger().log(Level.INFO, LightMessageBus.this.toString() + ", " + f_mgr);
                }
            }, cMillisStats);
        }
    }

    /**
     * Teardown order matters: the collector is unregistered first so no more fragments are routed
     * here, then the context close is queued behind any tx tasks already waiting, and the base
     * class close runs only after that task has closed the context.
     */
    protected void onClose() {
        try {
            f_driver.registerFragmentCollector(getId((UrlEndPoint) getLocalEndPoint()), null);
            if (m_receiverPolling != null) {
                m_receiverPolling.close();
            }

            f_queueTxTask.add(new Runnable() {
                public void run() {
                    try {
                        f_ctxTx.close();
                    }
                    catch (IOException e) {
                        // ignored; the bus is closing anyway
                    }
                    finally {
                        LightMessageBus.super.onClose();
                    }
                }
            });
            // The background FLUSH task finds the queued close task and runs it under the tx lock,
            // so the context is never closed while another thread is transmitting through it.
            scheduleUnsafeTask(f_taskTx.FLUSH, 0L);
        }
        catch (Exception e) {
            getLogger().log(makeExceptionRecord(Level.WARNING, e, "while closing context"));
        }
    }

    // ----- MessageBus interface -------------------------------------------

    public void flush() {
        flush(true);
    }

    /**
     * The message is fragmented on the calling thread, while the actual transmission happens when
     * some thread holding the tx lock runs the queued message.
     */
    public void send(EndPoint peer, BufferSequence bufseq, Object receipt) {
        MessageConnection conn = (MessageConnection) ensureConnection(peer);

        long cbMsg;
        int cFragMsg;
        // The shared lock pairs with the exclusive lock in doRelease, so every message that passed
        // ensureValid is queued ahead of the release task that doRelease adds while holding the
        // write lock.
        f_lockReadConnection.lock();
        try {
            conn.ensureValid();

            // split into fragments suitable for transport
            Message msg = conn.fragment(peer, bufseq, receipt);
            cbMsg = msg.getLength();
            cFragMsg = msg.getFragmentCount();

            f_queueTxTask.add(msg);
        }
        finally {
            f_lockReadConnection.unlock();
        }

        // The counters rise when a message is queued and fall as each fragment is handed to a
        // remote queue in MessageConnection.send or flush, so they measure work not yet on the
        // wire, headers included.
        long cbBuffered = f_cbBuffered.addAndGet(cbMsg);
        long cFragBuffered = f_cFragBuffered.addAndGet(cFragMsg);

        // Any of three thresholds forces a non-blocking flush: buffered bytes above the auto-flush
        // threshold, buffered fragments above a third of the fragment window (over 1000 for a
        // window of 3000), or above a third of the peer's remaining credits (over 10 with 30
        // credits).
        if (cbBuffered > f_cbAutoFlush
            || cFragBuffered > f_cFragTxLimit / 3
            || conn.m_cFragCreditsOut != null && cFragBuffered > conn.m_cFragCreditsOut.get() / 3) {
            flush(false);
        }
    }

    // ---- AbstractSocketBus methods ---------------------------------------

    protected int getProtocolIdentifier() {
        return 1522655235;
    }

    /**
     * The address hash code is sign-extended to long, but shifting it left by 32 discards the
     * extension, and the port is masked into the low word, so port 8080 yields low word 0x1F90;
     * the endpoint must carry an IPv4 address or the cast fails.
     */
    protected long getId(UrlEndPoint point) {
        InetSocketAddress32 addr = (InetSocketAddress32) point.getAddress();
        long nIP = ((Inet4Address) addr.getAddress()).hashCode();
        long nPort = addr.getPort();

        // the address in the high word, the port in the low word
        return nIP << 32 | 0xFFFFFFFFL & nPort;
    }

    /**
     * An explicit flush may loop and spin in user space up to f_cMicrosBusyFlush microseconds,
     * while an implicit one makes a single attempt without spinning and leaves the rest to the
     * background task.
     */
    protected void flush(boolean fExplicit) {
        int cMicroFlush = fExplicit ? f_cMicrosBusyFlush : 0;
        // The deadline is measured on the context's running busy-wait counter rather than the wall
        // clock: a counter at 5000 with a budget of 100 gives 5100, and retrying stops once
        // spinning has used up that budget.
        long ldtMicrosSpinEnd = f_ctxTx.getBusyWaitMicros() + cMicroFlush;
        boolean fAgain;
        do {
            fAgain = false;
            switch (f_lockTx.get()) {
            // Only the thread whose compare-and-set moves the state from unlocked to foreground
            // runs the tasks; losers retry only when the flush is explicit, since the loop
            // condition needs fExplicit.
            case TX_UNLOCKED:
                // acquire lock
                if (f_lockTx.compareAndSet(TX_UNLOCKED, TX_LOCK_FOREGROUND)) {
                    try {
                        long cFragsPreAck = m_cFragOutstanding;
                        long cbPreAck = m_cbOutstanding;
                        long cFragsPreSend = m_cFragSent;
                        long cAcksPre = m_cAcks;

                        // With the window already full no send can succeed, so the caller waits
                        // for completions, allowing a yield; when only the buffered work would
                        // overflow the window, completions are polled without yielding.
                        if (cFragsPreAck >= f_cFragTxLimit || cbPreAck >= f_cbTxLimit) {
                            // the tx window is full; wait for completions
                            awaitCompletions(cMicroFlush, 0);
                        }
                        else if (cFragsPreAck >= f_cAckPollLimit
                                || cFragsPreAck + f_cFragBuffered.get() > f_cFragTxLimit
                                || cbPreAck + f_cbBuffered.get() > f_cbTxLimit) {
                            // the buffered data would not fit into the tx window; drain completions
                            pollCompletions(cMicroFlush);
                        }
                        else if (f_cMicrosBusyFlush + f_cMicrosBusyBackgroundFlush > 0) {
                            // Clearing the wakeup byte before sending discards a stale wakeup, so
                            // a later busy wait in this pass is not cut short by a request that
                            // was already served.
                            f_bufTxWakeup.put(0, (byte) 0);
                        }

                        // do actual work
                        super.flush();

                        // Tasks run in queue order on the lock holder's thread: messages, remote
                        // queue opens, credit messages, disconnect and release steps and the
                        // context close, which keeps per-connection order and confines connection
                        // state changes to one thread at a time.
                        for (Runnable task = f_queueTxTask.poll(); task != null; task = f_queueTxTask.poll()) {
                            task.run();
                        }

                        // Only fragments and acks gained during this pass count as foreground work
                        // in getDescription.
                        m_cSendForeground += m_cFragSent - cFragsPreSend;
                        m_cAckForeground += m_cAcks - cAcksPre;
                    }
                    catch (IOException e) {
                        getLogger().log(makeExceptionRecord(Level.FINEST, e, "while flushing"));
                    }
                    finally {
                        flushEvents();

                        // Bytes held back for lack of peer credits are read before unlocking; they
                        // decide below whether retrying in the foreground could make progress.
                        long cbBuffCredits = m_cbBufferedCredits;

                        // unlock
                        f_lockTx.set(TX_UNLOCKED);

                        // Work is left over when an explicit flush still has buffered fragments,
                        // when buffered data exceeds either window, or while connections are
                        // establishing, since establishing connections hold later fragments back.
                        long cFragBuffered = f_cFragBuffered.get();
                        // retry in the background if the send attempt was not exhaustive
                        if (fExplicit && cFragBuffered > 0
                            || cFragBuffered > f_cFragTxLimit
                            || f_cbBuffered.get() > f_cbTxLimit
                            || m_cEstablishing > 0) {
                            // The background task takes over when the flush is implicit, the spin
                            // budget is spent, or every buffered byte is blocked on credits; for
                            // example 10 KB buffered with 10 KB credit-blocked cannot move until
                            // the peer returns credits.
                            if (!fExplicit || f_ctxTx.getBusyWaitMicros() >= ldtMicrosSpinEnd
                                || f_cbBuffered.get() <= cbBuffCredits) {
                                f_taskTx.FLUSH.schedule();
                            }
                            else {
                                fAgain = true;
                            }
                        }
                    }
                }
                else {
                    // another thread raced with us for the tx
                    fAgain = true;
                }
                break;

            // The holder keeps running, so this caller only cuts its busy wait short and returns,
            // even when explicit, because fAgain stays false.
            case TX_LOCK_FOREGROUND:
                // someone else is active; simply wake them up if they're blocking and bail
                wakeupTx();
                break;

            // The background holder may already have drained the queue before these tasks arrived,
            // so a background run is requested to pick them up once the lock is free.
            case TX_LOCK_BACKGROUND:
                // the background transmitter holds the tx lock; make sure that the queued
                // tasks get processed
                if (!f_queueTxTask.isEmpty()) {
                    wakeupTx();
                    f_taskTx.FLUSH.schedule();
                }
                break;

            default:
                // Only the three TX_ constants are ever stored in f_lockTx.
                throw new IllegalStateException();
            }
        } while (fExplicit && fAgain);
    }

    /*
     * Wake up a thread which is busy waiting on the tx context.
     */
    protected void wakeupTx() {
        // When no busy flush time is configured nobody spins on the context, so the wakeup byte is
        // left alone.
        if (f_cMicrosBusyFlush + f_cMicrosBusyBackgroundFlush > 0) {
            f_bufTxWakeup.put(0, (byte) 1);
        }
    }

    /**
     * Await completions on the tx context.
     *
     * @param cMicrosBusy     number of microseconds to poll in user space before
     *                        yielding
     * @param cMillisTimeout  the timeout passed to the context's await
     *
     * @return true if the thread was yielded to the system
     *
     * @throws IOException  if an I/O failure occurs
     */
    protected boolean awaitCompletions(int cMicrosBusy, int cMillisTimeout)
            throws IOException {
        // The timestamp feeds the "last" system await figure in getDescription.
        m_ldtOSAwaitLast = System.currentTimeMillis();

        long cFragsPreAck = m_cFragOutstanding;

        // Completions are delivered through onCompletion while await runs, so the drop in
        // m_cFragOutstanding across the call counts the acks: 40 outstanding before and 25 after
        // adds 15 system acks when the thread yielded.
        boolean fYield = f_ctxTx.await(cMicrosBusy, cMillisTimeout);

        if (fYield) {
            m_cAwaitSystem++;
            m_cAckSystem += cFragsPreAck - m_cFragOutstanding;
        }
        else {
            m_cAwaitUser++;
        }

        // reset the wakeup flag
        if (cMicrosBusy > 0) {
            // The wakeup byte is reset only when spinning was allowed, since only a busy wait
            // reads it.
            f_bufTxWakeup.put(0, (byte) 0);
        }

        return fYield;
    }

    /**
     * Poll the tx context for completions without yielding.
     *
     * @param cMicrosBusy  number of microseconds to poll in user space
     *
     * @throws IOException  if an I/O failure occurs during completion polling
     */
    protected void pollCompletions(int cMicrosBusy)
            throws IOException {
        // A timeout of -1 asks the context not to yield, which the assertion checks; the call only
        // collects whatever completions are ready within the spin budget.
        boolean fYield = f_ctxTx.await(cMicrosBusy, -1);
        assert !fYield;
        m_cAwaitUser++;

        if (cMicrosBusy > 0) {
            f_bufTxWakeup.put(0, (byte) 0);
        }
    }

    protected void scheduleTxTask(Runnable proc, long cMillis) {
        // All tx timers are keyed to the context's own channel, as in the constructor.
        scheduleTask(f_ctxTxChan, proc, cMillis);
    }

    protected boolean isInterrupted() {
        return false;
    }

    /**
     * Transmits the backlog and processes completions from a background thread
     * when no application thread holds the tx lock.
     */
    protected class BacklogTransmitter
            implements Context.SelectorCallback {
        /**
         * The request flag is cleared before checking, so a schedule call arriving during the run
         * queues a new run; nothing is processed while another thread holds the tx lock or when
         * there is no establishing connection, buffered data or queued task.
         */
        public final Task FLUSH = new Task() {
            public void run() {
                f_fRequested.set(false);
                if (f_lockTx.get() == TX_UNLOCKED
                    && (m_cEstablishing > 0
                        || f_cbBuffered.get() > 0
                        || !f_queueTxTask.isEmpty())) {
                    process(false); // background
                }
            }
        };

        /**
         * A task which is only scheduled once until it has run.
         */
        public class Task
                implements Runnable {
            /**
             * Unlike FLUSH, a plain Task processes unconditionally; process itself still backs off
             * when the tx lock is held.
             */
            public void run() {
                f_fRequested.set(false);
                process(false);
            }

            /**
             * Schedule the task for execution.
             *
             * @param cMillisDelay  the time to wait before the task should be
             *                      executed
             *
             * @return true if this call scheduled a new task; false indicates
             *         that the task is already scheduled
             */
            public boolean schedule(long cMillisDelay) {
                // The compare-and-set collapses any number of schedule calls into one pending run
                // until run clears the flag again.
                if (f_fRequested.compareAndSet(false, true)) {
                    scheduleTxTask(this, cMillisDelay);
                    return true;
                }
                return false;
            }

            /**
             * Schedule the task for execution ASAP.
             *
             * @return true if this call scheduled a new task; false indicates
             *         that the task is already scheduled
             */
            public boolean schedule() {
                return schedule(0);
            }

            protected final AtomicBoolean f_fRequested = new AtomicBoolean();
        }

        /**
         * Register the MQL channel with the selection service using the
         * requested interest ops.
         */
        public void onInterest(SelectableChannel chan, int nOpsInterest)
                throws IOException {
            // Each context channel gets one handler; the first time it is associated with
            // f_ctxTxChan and registered, and later calls re-register only when the requested
            // operations changed.
            MqlChannelHandler handler = f_mapChan.get(chan);
            if (handler == null) {
                f_mapChan.put(chan, handler = new MqlChannelHandler());
                handler.m_nOpsInterest = nOpsInterest;

                SelectionService svc = getSelectionService();
                svc.associate(f_ctxTxChan, chan);
                svc.register(chan, handler);
            }
            else if (handler.m_nOpsInterest != nOpsInterest) {
                handler.m_nOpsInterest = nOpsInterest;
                getSelectionService().register(chan, handler);
            }
        }

        /**
         * Processes the backlog when an interested MQL channel becomes ready.
         */
        public class MqlChannelHandler
                implements SelectionService.Handler {
            protected int m_nOpsInterest;

            /**
             * The backlog is processed only when a ready operation matches the interest recorded
             * by onInterest.
             */
            public int onReady(int nOpsReady) {
                if ((nOpsReady & m_nOpsInterest) != 0) {
                    process(false);
                }
                // Returning 0 once listening has stopped drops the channel's interest, so it no
                // longer wakes this transmitter.
                return m_fListening ? m_nOpsInterest : 0;
            }
        }

        protected final Map<SelectableChannel, MqlChannelHandler> f_mapChan = new HashMap<>();
        /**
         * True while the context's selector callback is this transmitter, so completions wake the
         * selection service instead of being polled.
         */
        protected boolean m_fListening;

        public void process(boolean fPeriodic) {
            try {
                // Losing this compare-and-set means another thread is transmitting; the run then
                // does nothing, and the throwable catch below keeps any failure from escaping the
                // timer or selection thread.
                if (f_lockTx.compareAndSet(TX_UNLOCKED, TX_LOCK_BACKGROUND)) {
                    try {
                        long cFragsPreSend = m_cFragSent;
                        long cAcksPre = m_cAcks;

                        LightMessageBus.super.flush();

                        for (Runnable task = f_queueTxTask.poll(); task != null; task = f_queueTxTask.poll()) {
                            task.run();
                        }

                        long cSent = m_cFragSent - cFragsPreSend;
                        m_cSendBackground += cSent;

                        if (f_ctxTx.isOpen()) {
                            // After sending with nothing establishing, syncing or listening,
                            // completions are polled briefly in user space; otherwise the
                            // transmitter switches to selector wakeups and awaits, since acks for
                            // establishing connections may take long.
                            if (cSent != 0 && !fPeriodic && m_cEstablishing <= 0 && m_cSyncing <= 0 && !m_fListening) {
                                pollCompletions(f_cMicrosBusyBackgroundFlush);
                            }
                            else {
                                if (!m_fListening) {
                                    // have the selection service wake us on completions
                                    m_fListening = true;
                                    f_ctxTx.setSelectorCallback(this);
                                }

                                // Listening stops once an await returned without yielding, new
                                // acks arrived and no connection is establishing; otherwise the
                                // selector keeps calling back.
                                if (!awaitCompletions(f_cMicrosBusyBackgroundFlush, 0)
                                        && m_cAcks > cAcksPre
                                        && m_cEstablishing == 0) {
                                    // got acks, stop selecting
                                    f_ctxTx.setSelectorCallback(null);
                                    m_fListening = false;
                                }
                            }
                        }

                        long cAckRecv = m_cAcks - cAcksPre;
                        m_cAckBackground += cAckRecv;

                        // Another run is scheduled only if this one made progress and some
                        // buffered bytes are not blocked on credits; with 8 KB buffered and 8 KB
                        // credit-blocked, a credit fragment from the peer requests the next run
                        // instead.
                        if (cSent > 0 || cAckRecv > 0) {
                            if (f_cbBuffered.get() > m_cbBufferedCredits) {
                                // progress was made and there is more to send
                                FLUSH.schedule();
                            }
                        }
                    }
                    finally {
                        // Events are flushed before the lock is released, so receipts for this
                        // pass's completions are emitted by the thread that produced them.
                        flushEvents();
                        f_lockTx.set(TX_UNLOCKED);
                    }
                }
            }
            catch (Throwable e) {
                getLogger().log(makeExceptionRecord(Level.FINEST, e, "while flushing backlog"));
            }
        }
    }

    /**
     * A message is queued as a Runnable on f_queueTxTask, and running it sends its fragments
     * through its connection; getLength counts every fragment's header.
     */
    protected interface Message
            extends Runnable {
        public MessageConnection getConnection();

        public long getLength();

        public int getFragmentCount();

        public Fragment getFragment(int of);
    }

    /**
     * Holds the per-peer transmit and receive state: handshake buffers, the four header templates,
     * credits in both directions, the backlog, the resend queue used after failures, and inbound
     * reassembly.
     */
    protected class MessageConnection
            extends AbstractSocketBus.Connection
            implements RemoteQueue.WriteCallback {
        public MessageConnection(UrlEndPoint peer) {
            super(peer);
            // Both backlog events are built once per connection and reused every time the backlog
            // state flips.
            f_eventBacklogExcessive = new SimpleEvent(Event.Type.BACKLOG_EXCESSIVE, peer);
            f_eventBacklogNormal    = new SimpleEvent(Event.Type.BACKLOG_NORMAL, peer);
        }

        // ----- Connection methods -----------------------------------------

        protected void open()
                throws IOException {
            // Opening builds the headers, picks a receiver, computes the credit grant, prepares
            // both handshake buffers, publishes the connection for inbound routing and decides
            // when the handshake may be written, all before the base class open runs.
            UrlEndPoint pointThis = (UrlEndPoint) getLocalEndPoint();
            UrlEndPoint peer = (UrlEndPoint) getPeer();

            long lPeer = getId(peer);
            long lThis = getId(pointThis);

            // pre-generate headers for all of the message types
            ByteBuffer bufHeaders = m_bufHeaders = f_mgr.acquire(72);
            m_keyHeaders = f_regKey == null ? null : f_regKey.getKey(bufHeaders);

            // The outbound sequence starts at 0; onDeliveryFailure increments it and writes it
            // into all four header slices.
            m_bSeqConnOut = 0;
            byte bSeqConn = 0;
            bufHeaders.position(0).mark();
            // Header layout: destination id (the peer), source id (this bus), connection sequence
            // and type; the limit is set to the end of the header and the position reset to the
            // mark, so the slice spans exactly these 18 bytes.
            bufHeaders.putLong(lPeer)
                    .putLong(lThis)
                    .put(bSeqConn)
                    .put(HEADER_TYPE_APP_SINGLE)
                    .limit(bufHeaders.position()).reset();

            // Slices are views of the shared buffer, so a later write at MESSAGE_CONN_SEQ_OFFSET
            // changes the header of every fragment that references the slice, including fragments
            // still waiting in a backlog.
            m_bufHeaderAppSingle = bufHeaders.slice();

            bufHeaders.position(bufHeaders.limit()).limit(bufHeaders.capacity()).mark();
            bufHeaders.putLong(lPeer)
                    .putLong(lThis)
                    .put(bSeqConn)
                    .put(HEADER_TYPE_APP_FRAGMENT)
                    .limit(bufHeaders.position()).reset();

            m_bufHeaderAppFragment = bufHeaders.slice();

            bufHeaders.position(bufHeaders.limit()).limit(bufHeaders.capacity()).mark();
            bufHeaders.putLong(lPeer)
                    .putLong(lThis)
                    .put(bSeqConn)
                    .put(HEADER_TYPE_SYNC)
                    .limit(bufHeaders.position()).reset();

            m_bufHeaderSync = bufHeaders.slice();

            bufHeaders.position(bufHeaders.limit()).limit(bufHeaders.capacity()).mark();
            bufHeaders.putLong(lPeer)
                    .putLong(lThis)
                    .put(bSeqConn)
                    .put(HEADER_TYPE_CREDIT)
                    .limit(bufHeaders.position()).reset();

            m_bufHeaderCredit = bufHeaders.slice();

            // Connections normally get a receiver chosen by the local and peer addresses; with a
            // polling collector all connections attach to the single receiver created in onOpen.
            if (m_receiverPolling == null) {
                m_receiver = f_driver.acquireReceiver(((InetSocketAddress32) pointThis.getAddress()).getAddress(),
                        ((InetSocketAddress32) peer.getAddress()).getAddress());
            }
            else {
                // use the existing polling receiver
                m_receiver = m_receiverPolling;
                m_receiver.attach();
            }

            int cCredits;
            // A negative minimum disables credits: -1 is advertised to the peer, which then leaves
            // its outbound credit counter null, and m_cFragCreditsIn stays null here so
            // returnCredits does nothing and the collector treats credits as unlimited.
            if (f_driver.getDependencies().getMinimumSendCreditsPerConnection() < 0) {
                cCredits = -1;
            }
            else {
                // the receive queue depth is shared evenly among the attached connections
                cCredits = Math.max(MIN_CREDIT_ALLOWANCE, (m_receiver.getQueueCreditDepth() - 1) / m_receiver.getAttachCount());
                m_cFragCreditsIn = new AtomicInteger(cCredits);
            }

            // The inbound buffer is sized exactly for the peer's handshake, so onReadySafe can
            // treat a full buffer as a complete handshake; this assumes the peer's queue name has
            // the same size as this context's.
            m_bufSockIn = ByteBuffer.allocateDirect(1 + 4 // endian, max fragment size
                    + 4 // credits
                    + f_ctxTx.getNameSize()); // queue name

            // The outbound handshake is the byte order flag (1 for big endian), this side's
            // maximum fragment payload and the credit grant, followed by the receive queue name as
            // a second buffer for a gathering write.
            m_abufSockOut[0] = ByteBuffer.allocate(1 + 4 // endian, max fragment size
                    + 4) // credits
                    .put((byte) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 1 : 0))
                    .putInt(f_ctxTx.getMaximumOutboundMessagePayloadSize())
                    .putInt(cCredits).flip();
            m_abufSockOut[1] = m_receiver.getQueueName().getBuffer(); // receive queue name

            // The connection is published under the peer id before the handshake completes, so
            // fragments from the peer can be matched as soon as they arrive.
            f_laPeers.set(lPeer, this);

            // A positive accept delay randomizes and staggers handshakes: the random delay lies
            // between 1 and twice the setting minus 1, and the shared next-accept time advances by
            // it on every open.
            long cMillisDelay = f_driver.getDependencies().getAcceptDelayMillis();
            if (cMillisDelay > 0) {
                // randomize and space out the accepts
                cMillisDelay = Math.max(1L, Math.floorMod(new Random().nextLong(), cMillisDelay * 2L));

                // The loop sets the shared time to the later of now and its previous value, plus
                // the delay; this connection waits until that previous value, e.g. previous 1000,
                // now 990 and delay 70 store 1070 and wait 10 ms.
                long ldtNow = System.currentTimeMillis();
                long ldtThis;
                do {
                    ldtThis = f_ldtNextAccept.get();
                } while (!f_ldtNextAccept.compareAndSet(ldtThis, Math.max(ldtNow, ldtThis) + cMillisDelay));

                // A previous value at or before now gives zero or less, so the handshake may be
                // written at once.
                cMillisDelay = ldtThis - ldtNow;
                if (cMillisDelay > 0) {
                    getLogger().log(Level.FINE, "{0} delaying accept of {1} by {2}", new Object[] {
                        getLocalEndPoint(), getPeer(), new Duration(cMillisDelay, Duration.Magnitude.MILLI) });

                    // Until the timer sets m_fAccept, onReadySafe withholds the handshake write;
                    // wakeup then lets the handler run again, and its IOException is ignored.
                    scheduleTxTask(new Runnable() {
                        public void run() {
                            try {
                                m_fAccept = true;
                                wakeup();
                            }
                            catch (IOException ignore) {
                            }
                        }
                    }, cMillisDelay);
                }
                else {
                    m_fAccept = true;
                }
            }
            else {
                m_fAccept = true;
            }

            super.open();

            if (f_driver.getDependencies().isSyncOnConnect()) {
                // The sync check runs as a tx task so it sees the connection's state under the tx
                // lock; only a still valid connection that has sent nothing and has an empty
                // backlog is synced, and the flush that follows makes the task run.
                f_queueTxTask.add(new Runnable() {
                    public void run() {
                        if (isValid()
                            && m_cConnFragSent == 0
                            && f_queueBacklog.isEmpty()) {
                            // sync new connections which have not sent anything yet
                            sync(false);
                        }
                    }
                });
                LightMessageBus.this.flush();
            }
        }

        private boolean send(Fragment fragment)
                throws IOException {
            // The remote queue exists only after the handshake task in onReadySafe has opened it,
            // so until then every fragment stays in the backlog.
            RemoteQueue queueTx = m_queueTx;
            if (queueTx == null) {
                // not yet connected
                return false;
            }

            // Deferral applies to the first fragment of an unestablished connection with nothing
            // outstanding: when the configured number of connections is already establishing, it
            // joins the deferred list once, stamped with the time, and is resumed by a flush from
            // onCompletion or onDeliveryFailure.
            if (!m_fEstablished && m_cFragOutstandingConnection == 0 && f_listConnectDeferred != null) {
                if (m_cEstablishing >= f_driver.getDependencies().getConcurrentConnectLimit()) {
                    if (!f_listConnectDeferred.contains(this)) {
                        getLogger().log(Level.FINE, "{0} deferring establishment of connection with {1} based on {2} pending connects",
                                new Object[] { getLocalEndPoint(), getPeer(), m_cEstablishing + f_listConnectDeferred.size() });

                        // remember when we deferred establishment of this connection
                        m_ldtConnect = System.currentTimeMillis();
                        f_listConnectDeferred.add(this);
                    }
                    return false;
                }
                else if (m_ldtConnect != 0) {
                    getLogger().log(Level.FINE, "{0} resuming deferred connection establishment with {1} after {2}, {3} connects remain deferred",
                            new Object[] { getLocalEndPoint(), getPeer(),
                                new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI),
                                f_listConnectDeferred.size() });
                    m_ldtConnect = 0;
                }
            }

            // A null credit counter means the peer granted unlimited credits.
            int cCredits = m_cFragCreditsOut == null ? Integer.MAX_VALUE : m_cFragCreditsOut.get();

            long cbFrag = fragment.getLength();

            // When either window is exhausted, a foreground holder polls completions once without
            // spinning to free space; the background path instead waits for completions later in
            // process.
            if (m_cFragOutstandingConnection >= f_cFragTxLimit
                    || m_cbOutstanding + cbFrag > f_cbTxLimit
                    || m_cbOutstandingConnection + cbFrag > f_cbTxLimitConn) {
                // only the foreground thread drains completions here
                if (f_lockTx.get() == TX_LOCK_FOREGROUND) {
                    pollCompletions(0);
                }
            }

            // The window check is repeated because the poll above may have released outstanding
            // bytes or fragments; each refusal is counted for the pending statistics.
            if (m_cFragOutstandingConnection >= f_cFragTxLimit
                    || m_cbOutstanding + cbFrag > f_cbTxLimit
                    || m_cbOutstandingConnection + cbFrag > f_cbTxLimitConn) {
                // no tx space
                m_cFragTxNoTxSpace++;
            }
            // with few credits left only credit fragments may be sent
            else if (cCredits < MIN_CREDIT_APP_SEND
                    && (cCredits <= 0 || fragment.getBuffer(0) != m_bufHeaderCredit)) {
                // Below MIN_CREDIT_APP_SEND remaining credits, application fragments are held so
                // one credit stays for a credit fragment: with 1 credit a credit fragment may
                // still go, with 0 nothing does; the request flag makes the next credit fragment
                // ask the peer for more depth.
                m_cFragTxNoRxSpace++;

                if (cCredits < MIN_CREDIT_APP_SEND) {
                    m_fRequestCredits = true;
                }
            }
            else {
                // nothing may be sent while fragments await retransmission
                if (m_queueResend != null
                        || !queueTx.send(fragment, fragment,
                                f_regKey == null ? 0 : 1)) {
                    // A fragment is not sent while a resend queue exists, meaning recovery from a
                    // failure is under way, or when the queue refuses it; both count as retries.
                    m_cFragTxRetry++;
                }
                else {
                    m_cConnFragSent++;
                    m_cFragSent++;
                    m_cbConnSent += cbFrag;
                    m_cbSent += cbFrag;

                    // The first fragment sent on an unestablished connection starts establishment:
                    // it is timed and counted in m_cEstablishing until its completion arrives or
                    // onDeliveryFailure drains the outstanding fragments.
                    if (!m_fEstablished && m_cFragOutstandingConnection == 0) {
                        getLogger().log(Level.FINE, "{0} " + (m_cAckApp == 0 ? "" : "re") + "establishing connection with {1} using {2}",
                                new Object[] { getLocalEndPoint(), getPeer(), queueTx });
                        m_ldtConnect = System.currentTimeMillis();
                        m_cEstablishing++;
                    }

                    return true;
                }
            }

            return false;
        }

        public void send(Message message) {
            // Fragments go straight to the queue only while the backlog is empty; after the first
            // fragment that cannot be sent, the rest follow it into the backlog so order is kept.
            boolean fEmpty = f_queueBacklog.isEmpty();

            for (int i = 0, c = message.getFragmentCount(); i < c; i++) {
                Fragment fragment = message.getFragment(i);

                long cbFrag = fragment.getLength();
                boolean fSent = false;

                try {
                    if (fEmpty) {
                        if (send(fragment)) {
                            // A sent fragment moves from the bus buffered counters to the
                            // outstanding ones, and uses one of the peer's credits.
                            f_cbBuffered.addAndGet(-cbFrag);
                            f_cFragBuffered.decrementAndGet();
                            m_cbOutstanding += cbFrag;
                            m_cbOutstandingConnection += cbFrag;
                            m_cFragOutstanding += 1;
                            m_cFragOutstandingConnection += 1;

                            if (m_cFragCreditsOut != null) {
                                m_cFragCreditsOut.decrementAndGet();
                            }

                            fSent = true;
                        }
                    }
                    else {
                        m_cFragTxNotEmpty++;
                    }
                }
                catch (IOException e) {
                    // An I/O failure schedules a disconnect, but the fragment still takes the
                    // unsent path below.
                    scheduleDisconnect(e);
                }

                if (!fSent) {
                    // An unsent fragment's receipt is registered here and removed again when flush
                    // later sends the fragment.
                    if (fragment.f_receipt != null) {
                        addReceipt(fragment.f_receipt);
                    }
                    // Credit fragments jump to the head of the backlog, since the peer may be
                    // unable to send until it receives them.
                    if (fragment.getBuffer(0) == m_bufHeaderCredit) {
                        f_queueBacklog.addFirst(fragment);
                    }
                    else {
                        f_queueBacklog.add(fragment);
                    }

                    m_cbBufferedConnection += cbFrag;
                    if (m_fCreditBasedBacklog) {
                        m_cbBufferedCredits += cbFrag;
                    }

                    // The backlog becomes excessive without credits once its bytes exceed three
                    // times the per-connection window, and with credits once its fragment count
                    // exceeds both the outstanding fragments and the remaining credits, e.g. 11
                    // queued with 10 outstanding and 5 credits.
                    if (!m_fBacklog) {
                        if (m_cFragCreditsOut == null) {
                            if (m_cbBufferedConnection > f_cbTxLimitConn * 3) {
                                m_fBacklog = true;
                                emitEvent(f_eventBacklogExcessive);
                            }
                        }
                        else {
                            long cFragBufferedConn = f_queueBacklog.size();
                            if (cFragBufferedConn > m_cFragOutstandingConnection
                                    && cFragBufferedConn > m_cFragCreditsOut.get()) {
                                m_fBacklog = true;
                                emitEvent(f_eventBacklogExcessive);
                            }
                        }
                    }

                    // keep the order; the remaining fragments go to the backlog
                    fEmpty = false;
                }
            }

            // A grown backlog is retried at once; whatever remains registers this connection as
            // flushable, so the base class flush calls flush again later.
            if (!fEmpty) {
                flush();
                if (!f_queueBacklog.isEmpty()) {
                    addFlushable(this);
                }
            }
        }

        // ----- RemoteQueue.WriteCallback methods ---------------------

        public void onCompletion(Object oCookie, IOException e) {
            // The remote queue calls this once per fragment, passing the fragment as the cookie;
            // the counters are reduced for success and failure alike, so a failure leaves the
            // counts already reduced when onDeliveryFailure runs.
            Fragment event = (Fragment) oCookie;
            long cbMsg = event.getLength();
            m_cbOutstanding -= cbMsg;
            m_cbOutstandingConnection -= cbMsg;
            m_cAcks++;
            m_cFragOutstanding -= 1;
            m_cFragOutstandingConnection -= 1;
            // Ending the sync allows sync to be issued again and lets process return to busy
            // polling.
            if (m_fSyncing && event.f_bufHeader == m_bufHeaderSync) {
                // the sync fragment has completed
                m_fSyncing = false;
                m_cSyncing--;
            }

            if (e == null) {
                // The first successful ack establishes the connection and frees an establishing
                // slot, which is passed to the oldest deferred connection by flushing it.
                if (!m_fEstablished) {
                    m_fEstablished = true;
                    m_cEstablishing--;

                    getLogger().log(Level.FINE, "{0} " + (m_cAckApp == 0 ? "" : "re") + "established connection with {1} after {2}",
                            new Object[] { getLocalEndPoint(), getPeer(),
                            new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI) });

                    if (f_listConnectDeferred != null && !f_listConnectDeferred.isEmpty()) {
                        f_listConnectDeferred.remove(0).flush();
                    }
                }
                else if (m_queueResend != null) {
                    // A success while a resend queue exists is not expected; the fragment is
                    // treated as failed and the connection is disconnected.
                    getLogger().log(Level.WARNING,
                            "{0} unexpected ack during reconnect for {1} with {2} fragments queued for retrainsmit and {3} pending collection",
                            new Object[] { getLocalEndPoint(), getPeer(), m_queueResend.size(), m_cFragOutstandingConnection });
                    onDeliveryFailure(event, e);
                    scheduleDisconnect(new IOException("unexpected ack during reconnect"));
                    return;
                }

                // Acked application fragments are counted for sync fragments, which tell the peer
                // how many of its received fragments were really delivered.
                if (event.f_bufHeader == m_bufHeaderAppSingle
                    || event.f_bufHeader == m_bufHeaderAppFragment) {
                    // count the acked application fragments
                    m_cAckApp++;
                }

                // A fragment without a receipt is disposed to release any copies; otherwise the
                // fragment itself is emitted as the RECEIPT event.
                if (event.f_receipt == null) {
                    event.dispose();
                }
                else {
                    addEvent(event);
                }
            }
            else {
                // the fragment is kept for retransmission
                onDeliveryFailure(event, e);
            }
        }

        protected void onDeliveryFailure(Fragment fragment, IOException e) {
            // Because onCompletion has already decremented the counters, cOut is the number of
            // fragments still outstanding; zero means this is the last one, which is why the logs
            // report cOut + 1.
            int cOut = m_cFragOutstandingConnection;
            Deque<Fragment> queueResend = m_queueResend;

            // The first failure of a round creates the resend queue; only an established
            // connection adds to m_cEstablishing here, because an unestablished one was counted
            // when it started establishing.
            if (queueResend == null) {
                // first failure; start reestablishing the connection
                if (m_fEstablished) {
                    getLogger().log(Level.FINE, "{0} connection failure {1} for {2} with {3} fragments outstanding",
                            new Object[] { getLocalEndPoint(), e, getPeer(), cOut + 1 });
                    m_cEstablishing++;
                }
                else {
                    getLogger().log(Level.FINE, "{0} failed to " + (m_cAckApp == 0 ? "" : "re") + "establish connection with {1} after {2} with {3} fragments outstanding {4}",
                            new Object[] { getLocalEndPoint(), getPeer(), new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI), cOut + 1, e });
                }

                long ldtNow = System.currentTimeMillis();
                long cMillisSync = f_driver.getDependencies().getBusSyncMillis();
                // At most once per sync interval, every other connection is synced as well; a zero
                // interval disables this.
                if (cMillisSync != 0 && ldtNow - m_ldtSyncLast > cMillisSync) {
                    // sync all of the other connections
                    m_ldtSyncLast = ldtNow;
                    getLogger().log(Level.FINE, "{0} initiating bus sync", new Object[] { getLocalEndPoint() });

                    for (Connection conn : getConnections()) {
                        if (conn != this) {
                            ((MessageConnection) conn).sync(true);
                        }
                    }
                }

                // The resend queue is seeded with a sync fragment carrying the acked application
                // count and whether the peer should propagate the sync; failed fragments are
                // pushed in front of it as they are reported.
                queueResend = m_queueResend = new ArrayDeque<Fragment>(cOut + 2);
                m_ldtConnect = ldtNow;

                // queue a sync fragment to the peer; this way the peer
                // can tell how many duplicate fragments it needs to drop
                ByteBuffer buffSync = f_mgr.acquire(MESSAGE_SYNC_SIZE);
                buffSync.putLong(m_cAckApp) // acked application fragments
                        .put((byte) (cMillisSync > 0 ? 1 : 0)) // propagate sync
                        .flip();

                queueResend.add(new SingleFragmentMessage(getPeer(), m_bufHeaderSync, m_keyHeaders,
                        new SingleBufferSequence(f_mgr, buffSync), MESSAGE_SYNC_SIZE, null) {
                            public void dispose() {
                                super.dispose();
                                f_bufseq.dispose();
                            }
                        });
            }

            // this will retransmit the fragment that actually failed
            queueResend.addFirst(fragment);
            // The failed fragment will be sent again and consume another credit, so its credit is
            // given back here.
            if (m_cFragCreditsOut != null) {
                m_cFragCreditsOut.incrementAndGet();
            }

            if (cOut == 0) {
                // all outstanding fragments have completed; move them into the backlog
                if (m_cEstablishing-- == f_driver.getDependencies().getConcurrentConnectLimit()
                        && f_listConnectDeferred != null && !f_listConnectDeferred.isEmpty()) {
                    // The post-decrement above compares the count before it fell: if it was at the
                    // limit a slot has just opened, so the oldest deferred connection is flushed.
                    f_listConnectDeferred.remove(0).flush();
                }

                // The resend queue iterates failed fragments newest first and the sync last, so
                // pushing each to the front yields sync, then the fragments in original order if
                // failures came in send order, then the old backlog; credit fragments from either
                // queue end up ahead of everything.
                Queue<Fragment> queueBacklogTmp = new ArrayDeque<Fragment>(f_queueBacklog);
                f_queueBacklog.clear();

                // Each resent fragment returns to the buffered counters it left when it was sent,
                // and its receipt is registered at the head to match its place in the backlog.
                for (Fragment frag : queueResend) {
                    if (frag.f_receipt != null) {
                        addHeadReceipt(frag.f_receipt);
                    }
                    f_cFragBuffered.incrementAndGet();
                    long cbFrag = frag.getLength();
                    m_cbBufferedConnection += cbFrag;
                    if (m_fCreditBasedBacklog) {
                        m_cbBufferedCredits += cbFrag;
                    }
                    f_cbBuffered.addAndGet(cbFrag);

                    if (frag.f_bufHeader == m_bufHeaderCredit) {
                        queueBacklogTmp.add(frag);
                    }
                    else {
                        f_queueBacklog.addFirst(frag);
                    }
                }

                for (Fragment frag : queueBacklogTmp) {
                    if (frag.f_bufHeader == m_bufHeaderCredit) {
                        f_queueBacklog.addFirst(frag);
                    }
                    else {
                        f_queueBacklog.add(frag);
                    }
                }

                // The new sequence makes the peer discard fragments still in flight under the old
                // one, while the sync now at the head of the backlog carries it and makes the peer
                // adopt it; as a byte it wraps after 127 to -128.
                byte bSeqConn = ++m_bSeqConnOut;
                m_bufHeaderAppSingle.put(MESSAGE_CONN_SEQ_OFFSET, bSeqConn);
                m_bufHeaderAppFragment.put(MESSAGE_CONN_SEQ_OFFSET, bSeqConn);
                m_bufHeaderCredit.put(MESSAGE_CONN_SEQ_OFFSET, bSeqConn);
                m_bufHeaderSync.put(MESSAGE_CONN_SEQ_OFFSET, bSeqConn);

                m_fEstablished = false;
                m_queueResend = null;
                m_ldtConnect = 0;

                // ensure that this gets reflushed asap
                addFlushable(this);
                // Establishment restarts with the next send of this backlog, which send() counts
                // again, and the scheduled background flush starts it without waiting for another
                // message.
                f_taskTx.FLUSH.schedule();
            }
        }

        public void sync(boolean fPropagate) {
            // A sync is issued only when the connection is idle, with nothing buffered or
            // outstanding and no sync in flight; its nine-byte payload is the acked application
            // count and the propagate flag.
            if (m_cbBufferedConnection == 0 && m_cFragOutstandingConnection == 0 && !m_fSyncing) {
                m_fSyncing = true;
                m_cSyncing++;

                ByteBuffer buffSync = f_mgr.acquire(MESSAGE_SYNC_SIZE);
                buffSync.putLong(m_cAckApp) // acked application fragments
                        .put((byte) (fPropagate ? 1 : 0)) // propagate sync
                        .flip();

                Message msgSync = new SingleFragmentMessage(getPeer(), m_bufHeaderSync, m_keyHeaders,
                        new SingleBufferSequence(f_mgr, buffSync), MESSAGE_SYNC_SIZE, null) {
                            public void dispose() {
                                super.dispose();
                                f_bufseq.dispose();
                            }
                        };

                // The buffered counters are raised first because send(Message) lowers them for
                // each fragment it sends, just as for a message queued by LightMessageBus.send.
                f_cbBuffered.addAndGet(msgSync.getLength());
                f_cFragBuffered.addAndGet(msgSync.getFragmentCount());
                send(msgSync);
            }
        }

        protected void doDisconnect(final boolean fFirst, final Throwable eReason,
                Continuation<? super Void> continuation) {
            // Disconnect runs in stages: the receiver thread drains its queue and unpublishes the
            // peer, then a tx task notifies, drops the connection from the deferred list and
            // closes the remote queue, and finally the base class disconnect runs.
            final LightBusDriver.Receiver receiver = m_receiver;
            receiver.addTask(new AbstractContinuationFrame<Void>(continuation) {
                public Void call() {
                    try {
                        // drain the receive queue
                        receiver.drain();

                        // After removal, fragments still arriving from this peer are discarded by
                        // FragmentCollector as coming from a recently disconnected peer.
                        f_laPeers.remove(getId((UrlEndPoint) getPeer()));
                        f_queueTxTask.add(new AbstractContinuationFrame<Void>(this) {
                            public Void call() {
                                // Only the first disconnect attempt reports onDisconnected.
                                if (fFirst) {
                                    onDisconnected(eReason);
                                }

                                if (f_listConnectDeferred != null && !m_fEstablished) {
                                    f_listConnectDeferred.remove(MessageConnection.this);
                                }

                                try {
                                    RemoteQueue queueTx = m_queueTx;
                                    if (queueTx != null) {
                                        queueTx.close();
                                    }
                                }
                                catch (IOException e) {
                                    getLogger().log(makeExceptionRecord(Level.FINEST, e, "while closing send queue"));
                                }
                                finally {
                                    // The base class disconnect is invoked as a further frame even
                                    // when closing the queue failed, so teardown always proceeds.
                                    invoke(new AbstractContinuationFrame<Void>(getContinuation()) {
                                        protected Void call()
                                                throws Exception {
                                            MessageConnection.super.doDisconnect(false, eReason, getContinuation());
                                            return continueAsync();
                                        }
                                    });
                                    return continueAsync();
                                }
                            }
                        });
                        return continueAsync();
                    }
                    finally {
                        // The flush makes some thread run the tx task queued above, even when the
                        // frame returns early.
                        LightMessageBus.this.flush();
                    }
                }
            });
        }


        protected void doRelease(final AbstractSocketBus.HandshakeHandler handlerNext,
                Continuation<? super Void> continuation) {
            final LightBusDriver.Receiver receiver = m_receiver;
            receiver.addTask(new AbstractContinuationFrame<Void>(continuation) {
                public Void call() {
                    // Holding the write lock while queueing waits out every send() still holding
                    // the read lock, so all messages accepted before the release are queued ahead
                    // of it.
                    f_lockWriteConnection.lock();
                    try {
                        f_queueTxTask.add(new AbstractContinuationFrame<Void>(this) {
                            public Void call() {
                                // The connection stops being flushable on the tx thread before the
                                // base class release runs.
                                removeFlushable(MessageConnection.this);

                                invoke(new AbstractContinuationFrame<Void>(this) {
                                    public Void call() {
                                        MessageConnection.super.doRelease(handlerNext, getContinuation());
                                        return continueAsync();
                                    }
                                });

                                return continueAsync();
                            }
                        });
                        return continueAsync();
                    }
                    finally {
                        f_lockWriteConnection.unlock();
                        LightMessageBus.this.flush();
                    }
                }
            });
        }

        public void onReleased() {
            super.onReleased();

            // Partly reassembled inbound fragments and the receiver itself are released through
            // receiver tasks, so the buffers are disposed on the receiver thread; the release task
            // is queued after the disposal task.
            final LightBusDriver.Receiver receiver = m_receiver;
            final List<BufferSequence> frags = m_listFragmentsIn;
            if (frags != null) {
                m_listFragmentsIn = null;

                receiver.addTask(new Runnable() {
                    public void run() {
                        for (BufferSequence frag : frags) {
                            frag.dispose();
                        }
                    }
                });
            }
            receiver.addTask(new Runnable() {
                public void run() {
                    // release the receiver
                    receiver.release();
                }
            });

            m_receiver = null;

            // dispose of anything left in the backlog
            if (!f_queueBacklog.isEmpty()) {
                // Whatever is still in the backlog leaves the bus counters, including the
                // credit-blocked share, and a pending backlog state is cleared with BACKLOG_NORMAL
                // before the fragments are disposed.
                f_cbBuffered.addAndGet(-m_cbBufferedConnection);
                f_cFragBuffered.addAndGet(-f_queueBacklog.size());

                if (m_fCreditBasedBacklog) {
                    m_cbBufferedCredits -= m_cbBufferedConnection;
                }
                if (m_fBacklog) {
                    m_fBacklog = false;
                    addEvent(f_eventBacklogNormal);
                }

                for (Fragment frag : f_queueBacklog) {
                    frag.dispose();
                }
            }

            // The header buffer, and with it all four header slices, goes back to the manager.
            f_mgr.release(m_bufHeaders);
        }

        // ---- operational -----------------------------------------------

        protected void flush() {
            try {
                // The backlog drains in order until a send fails; the failing fragment goes back
                // to the head and the connection stays flushable for the next attempt.
                AtomicInteger cFragCreditsOut = m_cFragCreditsOut;

                boolean fRemove = false;
                for (Fragment fragment = f_queueBacklog.poll(); fragment != null; fragment = f_queueBacklog.poll()) {
                    fRemove = true;

                    boolean fReceipt = fragment.f_receipt != null;
                    long cbFrag = fragment.getLength();

                    // A successful send means the backlog is no longer blocked on credits, so this
                    // connection's bytes leave the credit-blocked total.
                    if (send(fragment)) {
                        f_cbBuffered.addAndGet(-cbFrag);
                        f_cFragBuffered.decrementAndGet();
                        if (m_fCreditBasedBacklog) {
                            m_fCreditBasedBacklog = false;
                            m_cbBufferedCredits -= m_cbBufferedConnection;
                        }
                        m_cbOutstanding += cbFrag;
                        m_cbOutstandingConnection += cbFrag;
                        m_cbBufferedConnection -= cbFrag;
                        m_cFragOutstanding += 1;
                        m_cFragOutstandingConnection += 1;

                        long cCreditsOut = cFragCreditsOut == null ? Long.MAX_VALUE : cFragCreditsOut.decrementAndGet();

                        if (fReceipt) {
                            removeReceipt();
                        }

                        // BACKLOG_NORMAL uses lower thresholds than the excessive test: without
                        // credits below twice the per-connection window (2 MiB for a 1 MiB window,
                        // against 3 MiB), with credits once the backlog is under a third of the
                        // larger of outstanding fragments and remaining credits.
                        if (m_fBacklog) {
                            if (cFragCreditsOut == null) {
                                if (m_cbBufferedConnection < f_cbTxLimitConn * 2) {
                                    m_fBacklog = false;
                                    emitEvent(f_eventBacklogNormal);
                                }
                            }
                            else if (f_queueBacklog.size() < Math.max(m_cFragOutstandingConnection, cCreditsOut) / 3) {
                                m_fBacklog = false;
                                emitEvent(f_eventBacklogNormal);
                            }
                        }
                    }
                    else {
                        // track whether the backlog is caused by a lack of credits
                        if (cFragCreditsOut != null && cFragCreditsOut.get() < MIN_CREDIT_APP_SEND) {
                            // When sending stopped for lack of credits, this connection's buffered
                            // bytes are added once to the credit-blocked total that flush and
                            // process use to avoid pointless retries; any other cause removes
                            // them.
                            if (!m_fCreditBasedBacklog) {
                                m_fCreditBasedBacklog = true;
                                m_cbBufferedCredits += m_cbBufferedConnection;
                            }
                        }
                        else if (m_fCreditBasedBacklog) {
                            m_fCreditBasedBacklog = false;
                            m_cbBufferedCredits -= m_cbBufferedConnection;
                        }

                        // put the fragment back and try again later
                        f_queueBacklog.addFirst(fragment);
                        return;
                    }
                }

                // The flushable registration is dropped only when this call emptied a backlog that
                // had something in it.
                if (fRemove) {
                    removeFlushable(this);
                }

                if (m_fBacklog) {
                    m_fBacklog = false;
                    emitEvent(f_eventBacklogNormal);
                }
            }
            catch (IOException e) {
                scheduleDisconnect(e);
            }
        }

        // performs the socket handshake: byte order, fragment size, credits and queue name
        protected int onReadySafe(int nOps)
                throws IOException {
            // The handshake exchanges byte order, fragment size, credits and queue name, then the
            // queue is opened on the tx thread; afterwards the socket is only read when death
            // detection is enabled.
            ByteBuffer bufIn = m_bufSockIn;
            ByteBuffer[] abufOut = m_abufSockOut;

            int nOpNext = 0;
            // The handshake is written only once the accept delay has passed; OP_WRITE is
            // requested until the last buffer is drained, after which the buffers are dropped.
            if (abufOut != null && m_fAccept) {
                write(abufOut);
                if (abufOut[abufOut.length - 1].hasRemaining()) {
                    nOpNext = SelectionKey.OP_WRITE;
                }
                else {
                    m_abufSockOut = null;
                }
            }

            // A negative read means the peer closed the socket, which disconnects the connection
            // during the handshake and, with death detection, later on.
            if (read(bufIn) < 0) {
                getLogger().log(Level.FINE, "{0} Detected disconnect of {1}", new Object[] { getLocalEndPoint(), this });
                scheduleDisconnect(new EOFException());
                return 0;
            }

            if (bufIn.hasRemaining()) {
                nOpNext |= SelectionKey.OP_READ;
            }
            else {
                bufIn.flip();
                // A peer with a different byte order is disconnected rather than converted.
                ByteOrder orderPeer = bufIn.get() == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                if (orderPeer != ByteOrder.nativeOrder()) {
                    // the wire format is in native byte order
                    scheduleDisconnect(new UnsupportedOperationException("cross endian connection"));
                    return 0;
                }

                // The smaller of the two payload sizes is used: a peer offering 8192 against 65536
                // here gives 8192, so fragment() then allows 8174 content bytes per fragment.
                final int cbMsgFragment = m_cbMsgFragment = Math.min(bufIn.getInt(), f_ctxTx.getMaximumOutboundMessagePayloadSize());

                final int cCreditsOut = bufIn.getInt();
                // A negative grant from the peer leaves the credit counter null, meaning sends to
                // it are not credit limited.
                if (cCreditsOut >= 0) {
                    m_cFragCreditsOut = new AtomicInteger(cCreditsOut);
                }

                // The remote queue is opened and connected by a tx task so only the tx lock holder
                // touches the context; a failure disconnects the connection.
                final MessageQueue.Name name = new MessageQueue.Name(bufIn);
                f_queueTxTask.add(new Runnable() {
                    public void run() {
                        try {
                            RemoteQueue queueTx = m_queueTx = f_ctxTx.openRemoteQueue();
                            queueTx.setWriteCallback(MessageConnection.this);
                            queueTx.connect(name);

                            getLogger().log(makeRecord(Level.FINE,
                                    "{0} connecting to {1} using {2}", getLocalEndPoint(), getPeer(), queueTx));
                        }
                        catch (Exception e) {
                            MessageConnection.this.scheduleDisconnect(e);
                        }
                    }
                });

                getLogger().log(makeRecord(Level.FINE, "{0} negotiated connection using message fragment size of"
                        + " {1} bytes with {2}, granted {3} send credits",
                        getLocalEndPoint(), cbMsgFragment, getPeer(), cCreditsOut));
                f_taskTx.FLUSH.schedule();

                // With death detection, a one-byte buffer keeps OP_READ registered so the end of
                // the peer's stream is noticed.
                if (f_driver.getDependencies().isDeathDetectionEnabled()) {
                    // now we can monitor for far-side failure
                    m_bufSockIn = ByteBuffer.allocate(1);
                    nOpNext |= SelectionKey.OP_READ;
                }
            }

            // With nothing to read or write and the handshake sent, the handler is unregistered
            // from the socket.
            if (nOpNext == 0 && m_abufSockOut == null) {
                registerHandler(null);
            }
            return nOpNext;
        }

        public void optimisticFlush() {
            try {
                // An IllegalArgumentException from the validity check or the flush is ignored, so
                // an invalid connection is simply skipped.
                ensureValid();
                flush();
            }
            catch (IllegalArgumentException ignore) {
            }
        }

        protected Message fragment(EndPoint peer, final BufferSequence bufseq, Object receipt) {
            // Until the handshake completes the fragment size is MIN_MESSAGE_SIZE, so early
            // messages are cut at 1006 content bytes.
            int cbLimit = m_cbMsgFragment - MESSAGE_HEADER_SIZE;
            int cBuff = bufseq.getBufferCount();
            long cbMsg = bufseq.getLength();

            // A message with fewer than three buffers that fits in one fragment is sent as is
            // behind the single-message header.
            if (cBuff < 3 && cbMsg <= cbLimit) {
                // single fragment
                return new SingleFragmentMessage(peer, m_bufHeaderAppSingle, m_keyHeaders,
                        bufseq, cbMsg, receipt);
            }

            List<Fragment> listFrag = new ArrayList<Fragment>();
            List<ByteBuffer> listBuff = new ArrayList<ByteBuffer>();

            int iBuf = 0;
            // Each fragment holds at most cbLimit bytes and at most two content buffers, and only
            // the last carries the single-message header and the receipt; with cbLimit 1000 and
            // buffers of 600, 600 and 300 the result is fragments of 600 + 400 and 200 + 300
            // bytes.
            ByteBuffer buf = bufseq.getBuffer(iBuf++);
            int cbBuf = buf.remaining();
            int cbFrag = 0;
            int cBufFrag = 0;
            for (;;) {
                if (cbFrag + cbBuf <= cbLimit) {
                    // buffer fits entirely into current fragment
                    listBuff.add(buf);
                    cbFrag += cbBuf;
                    cBufFrag++;

                    // The APP_SINGLE type on the final fragment tells the receiver that the
                    // message is complete.
                    if (iBuf == cBuff) {
                        // end of content means end of fragment (and message)
                        listFrag.add(
                                new Fragment(peer, m_bufHeaderAppSingle, m_keyHeaders,
                                        new MultiBufferSequence(null, listBuff.toArray(new ByteBuffer[cBufFrag])),
                                        receipt));
                        break;
                    }
                    else if (cbFrag == cbLimit || cBufFrag == 2) {
                        // chop the fragment
                        listFrag.add(
                                new Fragment(peer, m_bufHeaderAppFragment, m_keyHeaders,
                                        new MultiBufferSequence(null, listBuff.toArray(new ByteBuffer[cBufFrag])),
                                        null));
                        listBuff.clear();
                        cbFrag = 0;
                        cBufFrag = 0;
                    }

                    buf = bufseq.getBuffer(iBuf++);
                    cbBuf = buf.remaining();
                }
                else {
                    // split the buffer across fragments
                    ByteBuffer bufSlice = buf.duplicate();
                    // An oversized buffer is split by a duplicate limited to the space left; the
                    // original buffer's position then advances past the slice, so the caller's
                    // buffer positions change.
                    int nLimit = buf.position() + (cbLimit - cbFrag);
                    bufSlice.limit(nLimit);
                    listBuff.add(bufSlice);
                    cBufFrag++;

                    // chop the fragment
                    listFrag.add(
                            new Fragment(peer, m_bufHeaderAppFragment, m_keyHeaders,
                                    new MultiBufferSequence(null, listBuff.toArray(new ByteBuffer[cBufFrag])),
                                    null));
                    listBuff.clear();
                    cbFrag = 0;
                    cBufFrag = 0;

                    buf.position(nLimit);
                    cbBuf = buf.remaining();
                }
            }

            // The fragments are queued as one message, so they are sent in order.
            return new MultiFragmentMessage(listFrag.toArray(new Fragment[listFrag.size()]));
        }

        protected boolean returnCredits(int cCredits) {
            // A null counter means credits were disabled in open, so there is nothing to return.
            AtomicInteger cFragCreditsIn = m_cFragCreditsIn;
            if (cFragCreditsIn == null) {
                // infinite credit connection
                return false;
            }

            int cMaxDepth = m_receiver.getQueueCreditDepth() - 1;

            int cCurr  = cFragCreditsIn.get();
            // Returned fragments leave the collected count, which FragmentCollector raises for
            // every received fragment.
            int cCollected = f_cFragCreditsCollected.addAndGet(-cCredits);
            int cLimit = Math.max(MIN_CREDIT_ALLOWANCE, cMaxDepth / m_receiver.getAttachCount());
            // Credits are topped up so that the current grant plus fragments received but not yet
            // returned equal the per-connection share: share 48, grant 20 and 4 collected return
            // 24.
            int cReturn = cLimit - (cCollected + cCurr);
            // Credits are returned only while the grant is below two thirds of the share, at least
            // MIN_CREDIT_APP_SEND, which batches returns into fewer credit fragments.
            while (cReturn > 0 && cCurr < Math.max(MIN_CREDIT_APP_SEND, cLimit * 2 / 3)) {
                // The compare-and-set publishes the raised grant before the credit fragment is
                // queued; on failure the values are reread and the amount recomputed.
                if (cFragCreditsIn.compareAndSet(cCurr, cCurr + cReturn)) {
                    // respond with a credit fragment
                    boolean fReq = m_fRequestCredits;
                    if (fReq) {
                        m_fRequestCredits = false;
                    }

                    // The five-byte payload is the returned credit count and a flag asking the
                    // peer to deepen its receive queue.
                    ByteBuffer buff = f_mgr.acquire(MESSAGE_CREDIT_SIZE);
                    buff.putInt(cReturn) // returned credits
                            .put((byte) (fReq ? 1 : 0)) // request more credits
                            .flip();

                    BufferSequence bufseq = new SingleBufferSequence(f_mgr, buff);
                    f_queueTxTask.add(new SingleFragmentMessage(getPeer(), m_bufHeaderCredit, m_keyHeaders,
                            bufseq, MESSAGE_CREDIT_SIZE, null) {
                                public void dispose() {
                                    super.dispose();
                                    f_bufseq.dispose();
                                }
                            });

                    // The buffered counters include the 18-byte header, 23 bytes in all, matching
                    // what send(Message) subtracts.
                    f_cbBuffered.addAndGet(MESSAGE_CREDIT_SIZE + MESSAGE_HEADER_SIZE);
                    f_cFragBuffered.incrementAndGet();

                    // A grant below MIN_CREDIT_APP_SEND means the peer may be stalled, so the
                    // credit message is pushed out at once; callers use the true result to request
                    // a flush.
                    if (cCurr < MIN_CREDIT_APP_SEND) {
                        // the peer may be blocked on credits
                        LightMessageBus.this.flush();
                    }
                    return true;
                }

                cCurr  = cFragCreditsIn.get();
                cCollected = f_cFragCreditsCollected.get();

                cLimit = Math.max(MIN_CREDIT_ALLOWANCE, cMaxDepth / m_receiver.getAttachCount());
                cReturn = cLimit - (cCollected + cCurr);
            }

            return false;
        }

        public String toString() {
            // Rates cover the time since the previous call, and the call resets that interval:
            // 5000 fragments over 2000 ms show as 2500 frag/s, and the one-millisecond floor
            // prevents division by zero.
            long ldtLast = m_ldtConnStatsLast;
            long cbSentLast = m_cbConnSentLast;
            long cFragSentLast = m_cConnFragSentLast;
            long cbRecvLast = m_cbConnRecvLast;
            long cFragRecvLast = m_cConnFragRecvLast;
            long ldtNow = System.currentTimeMillis();
            long cbSent = m_cbConnSent;
            long cFragSent = m_cConnFragSent;
            long cbRecv = m_cbConnRecv;
            long cFragRecv = m_cConnFragRecv;

            m_ldtConnStatsLast = ldtNow;
            m_cbConnSentLast = cbSent;
            m_cConnFragSentLast = cFragSent;
            m_cbConnRecvLast = cbRecv;
            m_cConnFragRecvLast = cFragRecv;

            long cMillis = Math.max(1, ldtNow - ldtLast);
            cbSent -= cbSentLast;
            cFragSent -= cFragSentLast;
            cbRecv -= cbRecvLast;
            cFragRecv -= cFragRecvLast;

            LightBusDriver.Receiver receiver = m_receiver;
            return super.toString()
                    + (m_fEstablished         ? ""
                       : m_ldtConnect == 0    ? m_cAckApp == 0 ? ", unestablished" : ", reestablishing"
                       : (f_listConnectDeferred != null && f_listConnectDeferred.contains(this)
                            ? ", deferred="
                            : m_cAckApp == 0 ? ", establishing="
                                             : ", reestablishing=")
                         + new Duration(System.currentTimeMillis() - m_ldtConnect, Duration.Magnitude.MILLI))
                    + (f_driver.f_aReceiver.length > 1 ? ", receiver=" + (receiver == null ? -1 : receiver.f_of) : "")
                    + (m_bSeqConnIn == 0 && m_bSeqConnOut == 0 ? ""
                        : ", connSeq(in=" + m_bSeqConnIn + ", out=" + m_bSeqConnOut + ")")
                    + ", txRate(" + (cFragSent * 1000 / cMillis)
                    + "frag/s, " + new Bandwidth(cbSent * 1000 / cMillis, Bandwidth.Rate.BYTES) + ")"
                    + ", rxRate(" + (cFragRecv * 1000 / cMillis)
                    + "frag/s, " + new Bandwidth(cbRecv * 1000 / cMillis, Bandwidth.Rate.BYTES) + ")"
                    + (m_cFragCreditsIn == null && m_cFragCreditsOut == null ? ""
                            : ", credits(in=" + m_cFragCreditsIn + ", out=" + m_cFragCreditsOut + ")")
                    + ", delivered(in=" +  m_cFragAppReceived + ", out=" + m_cAckApp + ")"
                    + ", buffered=" + new MemorySize(m_cbBufferedConnection) + "/" + f_queueBacklog.size()
                    + ", outstanding=" + new MemorySize(m_cbOutstandingConnection) + "/" + m_cFragOutstandingConnection;
        }

        // ----- inner classes ----------------------------------------------

        public class SingleFragmentMessage
                extends Fragment
                implements Message
                , Runnable {
            public SingleFragmentMessage(EndPoint peer, ByteBuffer bufHeader, RegistrationKey keyHeader,
                            BufferSequence bufseq, long cbBufSeq, Object receipt) {
                super(peer, bufHeader, keyHeader, bufseq, receipt);
                // The length is computed from the size passed in plus the header, not from the
                // buffer sequence.
                f_cbLength = cbBufSeq + MESSAGE_HEADER_SIZE;
            }

            /**
             * The cast selects the send(Message) overload rather than the private send(Fragment).
             */
            public void run() {
                send((Message) this);
            }

            // ---- Message interface -------------------------------------------

            @Override
            public long getLength() {
                return f_cbLength;
            }

            public MessageConnection getConnection() {
                return MessageConnection.this;
            }

            public int getFragmentCount() {
                return 1;
            }

            /**
             * Only index 0 exists; any other index throws.
             */
            public Fragment getFragment(int of) {
                if (of == 0) {
                    return this;
                }
                throw new IndexOutOfBoundsException();
            }

            protected final long f_cbLength;
        }

        public class MultiFragmentMessage
                implements Message
                , Runnable {
            public void run() {
                send(this);
            }

            public MessageConnection getConnection() {
                return MessageConnection.this;
            }

            /**
             * The length is recomputed on each call and includes every fragment's header.
             */
            public long getLength() {
                long cb = 0;
                for (Fragment fragment : f_aFragment) {
                    cb += fragment.getLength();
                }
                return cb;
            }

            public int getFragmentCount() {
                return f_aFragment.length;
            }

            public Fragment getFragment(int of) {
                return f_aFragment[of];
            }

            public MultiFragmentMessage(Fragment[] aFragment) {
                f_aFragment = aFragment;
            }

            protected final Fragment[] f_aFragment;
        }

        // ---- data members ----------------------------------------------

        long m_cConnFragSentLast;
        long m_cbConnSentLast;
        long m_cConnFragRecvLast;
        long m_cbConnRecvLast;
        long m_ldtConnStatsLast;
        /**
         * Set once the accept delay has passed; until then onReadySafe does not write the
         * handshake.
         */
        boolean m_fAccept;
        protected RemoteQueue m_queueTx;
        protected boolean m_fBacklog;
        protected long m_cConnFragSent;
        protected long m_cbConnSent;
        protected long m_cConnFragRecv;
        protected long m_cbConnRecv;
        protected LightBusDriver.Receiver m_receiver;

        /**
         * The negotiated fragment size, replaced by the handshake result.
         */
        protected int m_cbMsgFragment = MIN_MESSAGE_SIZE;
        /**
         * Remaining credits granted by the peer, decremented per send and raised by its credit
         * fragments; null means unlimited.
         */
        protected AtomicInteger m_cFragCreditsOut;
        protected volatile boolean m_fRequestCredits;
        /**
         * Remaining credits granted to the peer, decremented by FragmentCollector per received
         * fragment and raised by returnCredits.
         */
        protected AtomicInteger m_cFragCreditsIn;
        /**
         * Fragments received but whose credits have not yet been returned.
         */
        protected final AtomicInteger f_cFragCreditsCollected = new AtomicInteger();
        protected final Deque<Fragment> f_queueBacklog = new ArrayDeque<Fragment>();
        /**
         * Non-null only between the first delivery failure and the moment all outstanding
         * fragments have completed.
         */
        protected Deque<Fragment> m_queueResend;
        protected long m_cbBufferedConnection;
        protected int m_cFragOutstandingConnection;
        protected long m_cbOutstandingConnection;
        /**
         * True while the backlog is blocked on peer credits and its bytes are counted in the bus
         * credit-blocked total.
         */
        protected boolean m_fCreditBasedBacklog;
        protected ByteBuffer m_bufHeaders;
        protected RegistrationKey m_keyHeaders;
        protected ByteBuffer m_bufHeaderAppSingle;
        protected ByteBuffer m_bufHeaderAppFragment;
        protected ByteBuffer m_bufHeaderCredit;
        protected ByteBuffer m_bufHeaderSync;
        /**
         * Fragments of an inbound message awaiting its final fragment, possibly replaced by copies
         * from defragmentMessage.
         */
        protected List<BufferSequence> m_listFragmentsIn;
        /**
         * Buffer count of the pending inbound fragments, used to size the reassembly array.
         */
        protected int m_cBufferFragments;
        /**
         * Credits used by pending inbound fragments and not yet returned; they are returned with
         * the assembled message or after defragmentation.
         */
        protected int m_cFragmentConsumedCredits;
        /**
         * Handshake output buffers, set to null once fully written.
         */
        protected ByteBuffer[] m_abufSockOut = new ByteBuffer[2];
        protected ByteBuffer m_bufSockIn;
        protected boolean m_fEstablished;
        protected boolean m_fSyncing;
        /**
         * Start of the current establishment or deferral; zero when no establishment is timed.
         */
        protected long m_ldtConnect;
        protected long m_cAckApp;               // # of application fragments acked by the peer
        protected long m_cFragAppReceived;      // # of application fragments received from the peer
        protected long m_cFragAppDrop;          // # of duplicate fragments still to be dropped
        protected byte m_bSeqConnOut;           // outbound connection sequence
        protected byte m_bSeqConnIn;            // inbound connection sequence

        protected final Event f_eventBacklogExcessive;
        protected final Event f_eventBacklogNormal;
    }

    protected class Fragment
            implements KeyedBufferSequence
            , Event {
        /**
         * A fragment also serves as its RECEIPT event, and construction counts it in the bus
         * statistics used for the zero-copy ratio.
         */
        public Fragment(EndPoint peer, ByteBuffer bufHeader, RegistrationKey keyHeader,
                        BufferSequence bufseq, Object receipt) {
            m_cFragProduced++;
            f_peer      = peer;
            f_bufHeader = bufHeader;
            f_keyHeader = keyHeader;
            f_bufseq    = bufseq;
            f_receipt   = receipt;
        }

        // ---- KeyedBufferSequence interface -------------------------------

        public long getLength() {
            // Length and buffer count both include the header, which is buffer 0.
            return f_bufseq.getLength() + MESSAGE_HEADER_SIZE;
        }

        public int getBufferCount() {
            return f_bufseq.getBufferCount() + 1;
        }

        /**
         * Content buffers are returned as is when no copy is needed; otherwise a copy is made once
         * per buffer into a manager buffer kept in m_aBufGarbage, and a duplicate is returned so
         * the caller's positions leave the copy intact.
         */
        public ByteBuffer getBuffer(int iBuffer) {
            if (iBuffer == 0) {
                return f_bufHeader;
            }

            ByteBuffer buf = f_bufseq.getBuffer(iBuffer - 1);
            boolean fDirect = buf.isDirect();

            RegistrationKey key = m_keyBufCached =
                    f_regKey == null || !fDirect ? null : f_regKey.getKey(buf);
            // Non-direct buffers are always copied, and direct buffers are copied only when a
            // registry is in use but has no key for them.
            if (!fDirect || key == null && f_regKey != null) {
                // copy buffers which are not direct or not registered, only once per buffer
                ByteBuffer[] aBufGarbage = m_aBufGarbage;
                if (aBufGarbage == null) {
                    aBufGarbage = m_aBufGarbage = new ByteBuffer[f_bufseq.getBufferCount()];
                }
                if (aBufGarbage[iBuffer - 1] == null) {
                    m_cFragCopied++;
                    int cb = buf.remaining();
                    ByteBuffer bufNew = f_mgr.acquire(cb);
                    bufNew.put(buf).flip();
                    aBufGarbage[iBuffer - 1] = bufNew;
                    buf = bufNew;
                }
                else {
                    // reuse the buffer that got copied
                    buf = aBufGarbage[iBuffer - 1];
                }

                // The key of the returned buffer is cached under its index, so getKey for the same
                // index needs no further lookup.
                buf = buf.duplicate();

                if (f_regKey != null) {
                    m_keyBufCached = f_regKey.getKey(buf);
                }
            }

            // remember which buffer the cached key belongs to
            m_ofCached = iBuffer;

            return buf;
        }

        public RegistrationKey getKey(int iBuffer) {
            // The header key comes from the connection; other indexes use the cache or fetch the
            // buffer again, which may copy it.
            return iBuffer == 0 ? f_keyHeader : iBuffer == m_ofCached ? m_keyBufCached : f_regKey.getKey(getBuffer(iBuffer));
        }

        public RegistrationKey[] getKeys() {
            // Only per-index access is supported; the bulk accessors always throw.
            throw new UnsupportedOperationException();
        }

        public void getKeys(int iBuffer, int cKeys, RegistrationKey[] aKeyDest, int iDest) {
            throw new UnsupportedOperationException();
        }

        public ByteBuffer[] getBuffers() {
            throw new UnsupportedOperationException();
        }

        public void getBuffers(int iBuffer, int cBuffers, ByteBuffer[] abufDest, int iDest) {
            throw new UnsupportedOperationException();
        }

        public void dispose() {
            dispose(false);
        }

        // ---- Disposable interface ----------------------------------------

        public Object dispose(boolean fTakeContent) {
            // Only the copies made by getBuffer are released; the content sequence is left to its
            // owner, which the control message subclasses dispose themselves.
            ByteBuffer[] aBufGarbage = m_aBufGarbage;
            if (aBufGarbage != null) {
                for (ByteBuffer buf : aBufGarbage) {
                    if (buf != null) {
                        f_mgr.release(buf);
                    }
                }
                m_aBufGarbage = null;
            }
            return fTakeContent ? f_receipt : null;
        }

        // ---- Event interface ---------------------------------------------

        public Event.Type getType() {
            // Emitted from onCompletion when the fragment had a receipt, whose content is that
            // receipt.
            return Event.Type.RECEIPT;
        }

        public EndPoint getEndPoint() {
            return f_peer;
        }

        public Object getContent() {
            return f_receipt;
        }

        // ---- data members ------------------------------------------------

        protected final EndPoint f_peer;
        protected final ByteBuffer f_bufHeader;
        protected final RegistrationKey f_keyHeader;
        protected final BufferSequence f_bufseq;
        protected final Object f_receipt;

        protected int m_ofCached;
        protected RegistrationKey m_keyBufCached;
        protected ByteBuffer[] m_aBufGarbage;
    }

    /**
     * Receives inbound fragments for this bus from the driver's receiver threads; flags set while
     * adding are acted on in flush, which triggers the foreground or background transmission they
     * require.
     */
    protected class FragmentCollector
            implements Collector<BufferSequence> {
    /**
     * Connections on a failed receiver are marked so every later application fragment is dropped
     * and any later sync disconnects them, and then they are disconnected.
     */
    public void onReceiverFailure(LightBusDriver.Receiver receiver, Throwable e) {
        for (Connection conn : getConnections()) {
            MessageConnection mconn = (MessageConnection) conn;
            if (mconn.m_receiver == receiver) {
                mconn.m_cFragAppDrop = Long.MAX_VALUE;
                conn.scheduleDisconnect(e);
            }
        }
    }

    public void add(BufferSequence bufseq) {
        add(bufseq.getBuffer(0), bufseq);
    }

    public void add(ByteBuffer buffHdr, BufferSequence bufseq) {
        // Receive statistics count every fragment, including ones discarded below.
        long cbFrag = bufseq.getLength();
        f_cbReceived.addAndGet(cbFrag);
        f_cFragReceived.incrementAndGet();

        long lPeer;
        byte bConSeq;
        byte bType;

        // extract the connection info from the header
        if (buffHdr.remaining() >= MESSAGE_HEADER_SIZE) {
            // The fast path reads the header from the first buffer and leaves its position after
            // the header, so the rest of that buffer is payload.
            buffHdr.position(buffHdr.position() + 8); // skip destination id
            lPeer   = buffHdr.getLong();
            bConSeq = buffHdr.get();
            bType   = buffHdr.get();
        }
        else {
            // A fragment shorter than a header is disposed and rejected with an exception.
            if (cbFrag < MESSAGE_HEADER_SIZE) {
                getLogger().log(Level.SEVERE, "discarding truncated message; content {0}",
                        new Object[] { Buffers.toString(bufseq) });
                bufseq.dispose();
                throw new IllegalStateException();
            }

            try {
                BufferSequenceInputStream in = new BufferSequenceInputStream(bufseq);
                in.readLong(); // destination id
                lPeer   = in.readLong();
                bConSeq = (byte) in.read();
                bType   = (byte) in.read();
            }
            catch (IOException e) {
                bufseq.dispose();
                throw new IllegalStateException(e);
            }
        }

        // Peers are looked up by the source id in the header.
        MessageConnection conn = f_laPeers.get(lPeer);
        if (conn == null) {
            // When the destination id is this bus, the sender was known but has been removed, as
            // doDisconnect does, so the fragment is quietly dropped; any other destination means a
            // corrupted header.
            if (buffHdr.getLong(buffHdr.position() - MESSAGE_HEADER_SIZE) == getId((UrlEndPoint) getLocalEndPoint())) {
                getLogger().log(Level.FINE, "discarding message from unknown or recently disconnected peer;"
                        + " content {0}", new Object[] { Buffers.toString(bufseq) });
                bufseq.dispose();
            }
            else {
                getLogger().log(Level.SEVERE, "discarding corrupted message from unknown peer;"
                        + " content {0}", new Object[] { Buffers.toString(bufseq) });
                bufseq.dispose();
                throw new IllegalStateException();
            }
            return;
        }

        conn.m_cConnFragRecv++;
        conn.m_cbConnRecv += cbFrag;

        // Every inbound fragment, control or application, uses one credit of the peer's grant and
        // counts as collected until its credit is returned.
        int cCreditCurr = conn.m_cFragCreditsIn == null ? Integer.MAX_VALUE : conn.m_cFragCreditsIn.decrementAndGet();
        conn.f_cFragCreditsCollected.incrementAndGet();

        try {
            // Credit and sync fragments are handled before the sequence check, so they are
            // accepted under any connection sequence.
            if (bType == HEADER_TYPE_CREDIT) {
                // credits granted by the peer
                int cCredits;
                boolean fRequestCredits;

                // A payload of exactly five bytes is read from the header buffer; otherwise it is
                // read from the whole sequence after skipping the header.
                if (buffHdr.remaining() == MESSAGE_CREDIT_SIZE) {
                    cCredits = buffHdr.getInt();
                    fRequestCredits = buffHdr.get() != 0;
                } else {
                    // the content is spread across buffers
                    BufferSequenceInputStream in = new BufferSequenceInputStream(bufseq);
                    in.skipBytes(MESSAGE_HEADER_SIZE);
                    cCredits = in.readInt();
                    fRequestCredits = in.readByte() != 0;
                }

                // A peer short of credits asks for more: the local receive queue grows by one
                // message, which is logged only if the new depth was actually applied.
                if (fRequestCredits) {
                    int cMsgDepth = conn.m_receiver.f_queue.getReceiveSpaceMessageCount() + 1;
                    conn.m_receiver.f_queue.setReceiveSpaceMessageCount(cMsgDepth);
                    if (conn.m_receiver.f_queue.getReceiveSpaceMessageCount() == cMsgDepth) {
                        // we were able to increase our receive depth, log it
                        getLogger().log(Level.FINE, "{0} increased buffer depth to "
                                + new MemorySize(cMsgDepth * conn.m_receiver.f_queue.getDependencies().getMaximumMessageSizeBytes())
                                + "/" + cMsgDepth + " based on high load from {1}",
                            new Object[] { getLocalEndPoint(), conn.getPeer() });
                    }
                }

                // If the grant was below MIN_CREDIT_APP_SEND before adding, sends were blocked, so
                // both a foreground and a background flush are requested.
                if (conn.m_cFragCreditsOut.getAndAdd(cCredits) < MIN_CREDIT_APP_SEND) {
                    // sends were blocked on credits; flush in the foreground and background
                    m_fTxBgFlushRequired = true;
                    m_fTxFlushRequired = true;
                }

                bufseq.dispose();

                // The credit fragment itself used a credit, which is returned at once.
                boolean fFlush = conn.returnCredits(1);
                m_fTxFlushRequired |= fFlush;
            }
            else if (bType == HEADER_TYPE_SYNC) {
                // sync
                long cFragAck;
                boolean fPropagate;
                // The nine-byte payload is the peer's count of acked application fragments and the
                // propagate flag.
                if (buffHdr.remaining() == MESSAGE_SYNC_SIZE) {
                    cFragAck = buffHdr.getLong();
                    fPropagate = buffHdr.get() != 0;
                }
                else {
                    // the content is spread across buffers
                    BufferSequenceInputStream in = new BufferSequenceInputStream(bufseq);
                    in.skipBytes(MESSAGE_HEADER_SIZE);
                    cFragAck = in.readLong();
                    fPropagate = in.read() != 0;
                }

                bufseq.dispose();

                boolean fFlush = conn.returnCredits(1);
                m_fTxFlushRequired |= fFlush;

                // The difference is what the peer will resend although it was received: 105
                // received against 100 acked drops the next 5 application fragments.
                long cFragDupe = conn.m_cFragAppReceived - cFragAck;
                // A negative difference means fragments were lost, which cannot be recovered, so
                // the connection is marked to drop everything and disconnected.
                if (cFragDupe < 0 || conn.m_cFragAppDrop == Long.MAX_VALUE) {
                    // fragments were lost; the connection can't be recovered
                    conn.m_cFragAppDrop = Long.MAX_VALUE;

                    getLogger().log(Level.WARNING, "{0} missing {1} fragments on failover from {2}, "
                            + "dropping connection",
                            new Object[] { getLocalEndPoint(), Math.abs(cFragDupe), conn });

                    conn.scheduleDisconnect(new IOException("Missing " + Math.abs(cFragDupe) +
                            " fragments on peer failover"));
                }
                else if (cFragDupe > 0) {
                    // drop the fragments which were already received
                    getLogger().log(Level.FINE, "{0} discarding {1} duplicate fragments on failover from {2}",
                            new Object[] { getLocalEndPoint(), cFragDupe, conn.getPeer() });
                    conn.m_cFragAppDrop = cFragDupe;
                }

                // accept the new connection sequence
                conn.m_bSeqConnIn = bConSeq;

                // Propagation is throttled to once per sync interval: checked here and again in
                // the tx task, which also stamps the time.
                if (fPropagate) {
                    long cMillisSync = f_driver.getDependencies().getBusSyncMillis();
                    if (cMillisSync != 0 && System.currentTimeMillis() - m_ldtSyncLast > cMillisSync) {
                        // propagate the sync to all connections
                        f_queueTxTask.add(new Runnable() {
                            public void run() {
                                long ldtNow = System.currentTimeMillis();
                                if (ldtNow - m_ldtSyncLast > cMillisSync) {
                                    m_ldtSyncLast = ldtNow;
                                    getLogger().log(Level.FINE, "{0} propagating bus sync from {1}",
                                            new Object[] { getLocalEndPoint(), conn.getPeer() });

                                    for (Connection conn1 : getConnections()) {
                                        ((MessageConnection) conn1).sync(true);
                                    }
                                }
                            }
                        });
                        m_fTxFlushRequired = true;
                    }
                }
            }
            else if (bConSeq != conn.m_bSeqConnIn) {
                // the message belongs to an older connection sequence
                getLogger().log(Level.WARNING, "{0} discarding out of order message "
                        + "of type {1} for {2} from with conseq {3}",
                        new Object[] { getLocalEndPoint(), bType, conn, bConSeq });
                // Fragments carrying a sequence other than the adopted one belong to the previous
                // round and are discarded.
                bufseq.dispose();
            }
            else if (conn.m_cFragAppDrop > 0) {
                // Each duplicate decrements the drop count until it reaches zero; Long.MAX_VALUE
                // never counts down, so such a connection drops everything.
                if (conn.m_cFragAppDrop != Long.MAX_VALUE && --conn.m_cFragAppDrop == 0) {
                    getLogger().log(Level.FINE, "{0} discarded all duplicate fragments on failover from {1}, resuming",
                            new Object[] { getLocalEndPoint(), conn.getPeer() });
                }
                bufseq.dispose();
            }
            else {
                // Every accepted application fragment counts toward the number compared against a
                // sync.
                conn.m_cFragAppReceived++;

                // message
                List<BufferSequence> fragments = conn.m_listFragmentsIn;
                int cBuffer = bufseq.getBufferCount();
                // The header buffer's position now marks the end of the header and is used to skip
                // headers during reassembly.
                int cbHeader = buffHdr.position();

                if (bType == HEADER_TYPE_APP_FRAGMENT) {
                    if (fragments == null) {
                        fragments = conn.m_listFragmentsIn = new ArrayList<BufferSequence>();
                    }

                    // Non-final fragments accumulate with their buffers and credits until the
                    // APP_SINGLE fragment completes the message.
                    fragments.add(bufseq);
                    conn.m_cBufferFragments += bufseq.getBufferCount();
                    conn.m_cFragmentConsumedCredits++;

                    // when running short of credits or receive space, copy the fragments
                    // so that their credits can be returned
                    LocalQueue lq = conn.m_receiver.f_queue;
                    // Pending fragments are copied out and their credits returned when credits run
                    // low, or when the receive queue is at its maximum size with under a third
                    // free, e.g. maximum 300 and fewer than 100 free.
                    int cLimit = lq.getDependencies().getMaximumReceiveMessageCount();
                    if (cCreditCurr < MIN_CREDIT_APP_SEND
                        || lq.getAvailableReceiveSpaceMessageCount() < cLimit / 3
                        && lq.getReceiveSpaceMessageCount() == cLimit) {
                        // The pending buffer count is replaced by the buffers of the retained and
                        // newly copied fragments.
                        conn.m_cBufferFragments = defragmentMessage(fragments, cbHeader);
                        m_fTxFlushRequired |= conn.returnCredits(conn.m_cFragmentConsumedCredits);
                        conn.m_cFragmentConsumedCredits = 0;
                    }
                }
                else if (bType == HEADER_TYPE_APP_SINGLE) {
                    // message buffer for the event
                    ByteBuffer[] aBuff;

                    // disposal on the receiver thread can be done directly
                    final Thread threadReceiver = Thread.currentThread();

                    // The final fragment carries one credit, plus those of any earlier fragments
                    // still held.
                    int cFragCredits = 1;

                    BufferSequence bufseqMsg;

                    // A lone single-buffer fragment becomes the message body directly, with the
                    // header buffer positioned past the header.
                    if (fragments == null && cBuffer == 1) {
                        // fast path, single buffer without reassembly
                        bufseqMsg = new SingleBufferSequence(null, buffHdr) {
                            // Inbound buffers are disposed on the receiver thread; disposal from
                            // any other thread is handed to the receiver as a task.
                            public void dispose() {
                                m_buffer = null;
                                if (Thread.currentThread() == threadReceiver) {
                                    bufseq.dispose();
                                }
                                else {
                                    conn.m_receiver.addTask(new Runnable() {
                                        public void run() {
                                            bufseq.dispose();
                                        }
                                    });
                                }
                            }};
                    }
                    else {
                        // reassemble the preceding fragments with this one
                        cFragCredits += conn.m_cFragmentConsumedCredits;

                        // Earlier fragments are concatenated with their headers skipped, followed
                        // by this fragment's buffers, into one multi-buffer message.
                        aBuff = new ByteBuffer[conn.m_cBufferFragments + cBuffer];
                        int iBuff = 0;

                        if (fragments != null) {
                            for (BufferSequence frag : fragments) {
                                // skip the header of each fragment
                                ByteBuffer buffHdrFrag = frag.getBuffer(0);
                                buffHdrFrag.position(cbHeader);
                                aBuff[iBuff++] = buffHdrFrag;
                                int cBuffFrag = frag.getBufferCount() - 1;
                                if (cBuffFrag > 0) {
                                    frag.getBuffers(1, cBuffFrag, aBuff, iBuff);
                                    iBuff += cBuffFrag;
                                }
                            }
                        }

                        aBuff[iBuff++] = buffHdr;
                        int cBuffFrag = cBuffer - 1;
                        if (cBuffFrag > 0) {
                            bufseq.getBuffers(1, cBuffFrag, aBuff, iBuff);
                            iBuff += cBuffFrag;
                        }

                        // The reassembly state is reset for the next message, because the buffers
                        // now belong to the event.
                        conn.m_listFragmentsIn = null;
                        conn.m_cBufferFragments = 0;
                        conn.m_cFragmentConsumedCredits = 0;

                        final List<BufferSequence> fragmentsMsg = fragments;
                        bufseqMsg = new MultiBufferSequence(null, aBuff) {
                            public void dispose() {
                                super.dispose();
                                if (Thread.currentThread() == threadReceiver) {
                                    if (fragmentsMsg != null) {
                                        for (BufferSequence frag : fragmentsMsg) {
                                            frag.dispose();
                                        }
                                    }
                                    bufseq.dispose();
                                }
                                else {
                                    conn.m_receiver.addTask(new Runnable() {
                                        public void run() {
                                            if (fragmentsMsg != null) {
                                                for (BufferSequence frag : fragmentsMsg) {
                                                    frag.dispose();
                                                }
                                            }
                                            bufseq.dispose();
                                        }
                                    });
                                }
                            }};
                    }

                    final int cFragCreditsContent = cFragCredits;
                    final BufferSequence bufseqContent = bufseqMsg;

                    // the credits are returned once the event is disposed
                    addEvent(new SimpleEvent(Event.Type.MESSAGE, conn.getPeer(), bufseqMsg) {
                        // Credits return when the application disposes the event; from another
                        // thread this happens under the connection's monitor and only while it is
                        // open.
                        public Object dispose(boolean fTake) {
                            if (!fTake) {
                                bufseqContent.dispose();
                            }
                            if (conn.m_cFragCreditsIn != null) {
                                if (Thread.currentThread() == threadReceiver) {
                                    m_fTxFlushRequired |= conn.returnCredits(cFragCreditsContent);
                                }
                                else {
                                    synchronized (conn) {
                                        if (conn.isOpen()) {
                                            m_fTxFlushRequired |= conn.returnCredits(cFragCreditsContent);
                                        }
                                    }
                                }
                            }
                            return fTake ? bufseqContent : null;
                        }
                    });
                }
                else {
                    // unknown type
                    throw new IllegalStateException("unknown message type " + bType);
                }
            }
        }
        catch (Exception e) {
            // Any failure while handling a fragment shuts the connection down.
            conn.scheduleShutdown(e, false, null);
        }
    }

    public int defragmentMessage(List<BufferSequence> fragments, int cbHeader)
            throws IOException {
        // Pending fragments are copied into manager buffers so their receive queue slots are
        // released.
        BufferSequenceOutputStream out = new BufferSequenceOutputStream(f_mgr);

        boolean fFirst = true;
        int cFragCopied = 0;
        int cBufRetained = 0;

        for (Iterator<BufferSequence> iter = fragments.iterator(); iter.hasNext();) {
            BufferSequence frag = iter.next();
            ByteBuffer buffHdr = frag.getBuffer(0);

            int iStart = buffHdr.position();
            // The CREDIT type marks an earlier copy; application fragments never carry it, so it
            // cannot be confused with a received fragment in this list.
            if (buffHdr.get(iStart + MESSAGE_TYPE_OFFSET) == HEADER_TYPE_CREDIT) {
                // an already defragmented copy; retain it as is
                cBufRetained += frag.getBufferCount();
                continue;
            }

            if (fFirst) {
                // keep the header of the first fragment and mark the copy as defragmented
                fFirst = false;
                // The first copied fragment keeps its header, marked as a copy, and later ones are
                // written from past their header, so a later reassembly skips just one header per
                // copy.
                buffHdr.put(iStart + MESSAGE_TYPE_OFFSET, HEADER_TYPE_CREDIT);
            }
            else {
                // skip the header
                buffHdr.position(cbHeader);
            }

            // copy the content of the fragment
            out.writeBuffer(buffHdr);
            for (int i = 1, c = frag.getBufferCount(); i < c; i++) {
                out.writeBuffer(frag.getBuffer(i));
            }

            // release the fragment
            frag.dispose();
            // Each copied fragment is disposed and removed, so the list ends up as the retained
            // copies followed by the new copy, in order.
            iter.remove();
            cFragCopied++;
        }

        f_cCopyFragReceived.addAndGet(cFragCopied);

        BufferSequence bufseqCopy = out.toBufferSequence();
        fragments.add(bufseqCopy);

        // Returns the buffer count of the new list: a retained copy of 3 buffers plus a new copy
        // of 2 gives 5.
        return cBufRetained + bufseqCopy.getBufferCount();
    }

        public void flush() {
            // Events collected while adding are delivered first, then any flushes that adding or
            // credit returns requested.
            flushEvents();

            if (m_fTxFlushRequired) {
                m_fTxFlushRequired = false;
                LightMessageBus.this.flush();
            }

            if (m_fTxBgFlushRequired) {
                m_fTxBgFlushRequired = false;
                f_taskTx.FLUSH.schedule();
            }
        }

        // -- data members -------------------------------------------------

        protected volatile boolean m_fTxFlushRequired;
        /**
         * Set by adding credits that unblocked sends; it schedules a background flush.
         */
        protected boolean m_fTxBgFlushRequired;
    }

    // ----- AbstractSocketBus methods --------------------------------------

    protected String getProtocolName() {
        return getSocketDriver().getDependencies().getMessageBusProtocol();
    }

    protected Connection makeConnection(UrlEndPoint peer) {
        return new MessageConnection(peer);
    }

    /**
     * Like toString, this snapshots the counters and reports rates over the time since the
     * previous call, resetting that interval; each pending percentage is the share of one refusal
     * reason among all send attempts, successes included.
     */
    public String getDescription() {
        // snapshot the statistics
        long cSentLast         = m_cFragSentLast;
        long cSendForegroundLast = m_cSendForegroundLast;
        long cSendBackgroundLast = m_cSendBackgroundLast;
        long cAckForegroundLast = m_cAckForegroundLast;
        long cAckBackgroundLast = m_cAckBackgroundLast;
        long cAckSystemLast  = m_cAckSystemLast;
        long cMicroTxSpinLast = m_cMicroTxSpinLast;
        long cFragCopiedLast   = m_cFragCopiedLast;
        long cFragProducedLast = m_cFragProducedLast;
        long cbSentLast        = m_cbSentLast;
        long cFragReceivedLast = m_cFragReceivedLast;
        long cbReceivedLast    = m_cbReceivedLast;
        long cCopyFragReceivedLast = m_cCopyFragReceivedLast;
        long cAwaitSystemLast  = m_cAwaitSystemLast;
        long cAwaitUserLast    = m_cAwaitUserLast;
        long cFragTxRetryLast  = m_cFragTxRetryLast;
        long cFragTxNoRxSpaceLast  = m_cFragTxNoRxSpaceLast;
        long cFragTxNoTxSpaceLast  = m_cFragTxNoTxSpaceLast;
        long cFragTxNotEmptyLast = m_cFragTxNotEmptyLast;
        long cSent         = m_cFragSent;
        long cSendForeground = m_cSendForeground;
        long cSendBackground = m_cSendBackground;
        long cAckForeground = m_cAckForeground;
        long cAckBackground = m_cAckBackground;
        long cAckSystem    = m_cAckSystem;
        long cFragCopied   = m_cFragCopied;
        long cFragProduced = m_cFragProduced;
        long cMicroTxSpin = f_ctxTx.getBusyWaitMicros();
        long cbSent        = m_cbSent;
        long cFragReceived = f_cFragReceived.get();
        long cbReceived    = f_cbReceived.get();
        long cCopyFragReceived = f_cCopyFragReceived.get();
        long cAwaitSystem  = m_cAwaitSystem;
        long cAwaitUser    = m_cAwaitUser;
        long cFragTxRetry  = m_cFragTxRetry;
        long cFragTxNoRxSpace = m_cFragTxNoRxSpace;
        long cFragTxNoTxSpace = m_cFragTxNoTxSpace;
        long cFragTxNotEmpty = m_cFragTxNotEmpty;

        // compute rates
        long ldtNow = System.currentTimeMillis();
        long cMillis = Math.max(1, ldtNow - m_ldtLast);

        m_cFragSentLast          = cSent;
        m_cSendForegroundLast    = cSendForeground;
        m_cSendBackgroundLast    = cSendBackground;
        m_cAckForegroundLast     = cAckForeground;
        m_cAckBackgroundLast     = cAckBackground;
        m_cAckSystemLast         = cAckSystem;
        m_cMicroTxSpinLast       = cMicroTxSpin;
        m_cFragCopiedLast        = cFragCopied;
        m_cFragProducedLast      = cFragProduced;
        m_cbSentLast             = cbSent;
        m_cFragReceivedLast      = cFragReceived;
        m_cbReceivedLast         = cbReceived;
        m_cCopyFragReceivedLast  = cCopyFragReceived;
        m_cAwaitSystemLast       = cAwaitSystem;
        m_cAwaitUserLast         = cAwaitUser;
        m_cFragTxRetryLast       = cFragTxRetry;
        m_cFragTxNoRxSpaceLast   = cFragTxNoRxSpace;
        m_cFragTxNoTxSpaceLast   = cFragTxNoTxSpace;
        m_cFragTxNotEmptyLast    = cFragTxNotEmpty;
        m_ldtLast = ldtNow;

        cSent -= cSentLast;
        cSendForeground -= cSendForegroundLast;
        cSendBackground -= cSendBackgroundLast;
        cAckForeground -= cAckForegroundLast;
        cAckBackground -= cAckBackgroundLast;
        cAckSystem -= cAckSystemLast;
        cMicroTxSpin -= cMicroTxSpinLast;
        cFragProduced -= cFragProducedLast;
        cFragCopied -= cFragCopiedLast;
        cbSent -= cbSentLast;
        cFragReceived -= cFragReceivedLast;
        cbReceived -= cbReceivedLast;
        cCopyFragReceived -= cCopyFragReceivedLast;
        cAwaitSystem -= cAwaitSystemLast;
        cAwaitUser -= cAwaitUserLast;
        cFragTxRetry -= cFragTxRetryLast;
        cFragTxNoRxSpace -= cFragTxNoRxSpaceLast;
        cFragTxNoTxSpace -= cFragTxNoTxSpaceLast;
        cFragTxNotEmpty -= cFragTxNotEmptyLast;

        long cAckTotal = cAckForeground + cAckBackground;
        long cAwaitTotal = cAwaitUser + cAwaitSystem;
        long cEstablishing = m_cEstablishing;
        // Send attempts are successes plus every counted refusal, so the pending percentages share
        // one base.
        long cFragTxAttempt = cFragTxRetry + cFragTxNoRxSpace + cFragTxNoTxSpace + cFragTxNotEmpty + cSent;
        return super.getDescription()
                + (cEstablishing == 0 ? "" :
                    ", establishing=" + cEstablishing
                    + (f_listConnectDeferred == null || f_listConnectDeferred.isEmpty() ? "" : ", deferred=" + f_listConnectDeferred.size())
                  )
                + ", " + f_driver
                + ", tx" + f_ctxTx
                + ", txRate(" + (cSent * 1000 / cMillis)
                + "frag/s, " + new Bandwidth(cbSent * 1000 / cMillis, Bandwidth.Rate.BYTES) + ")"
                + ", rxRate(" + (cFragReceived * 1000 / cMillis)
                + "frag/s, " + new Bandwidth(cbReceived * 1000 / cMillis, Bandwidth.Rate.BYTES) + ")"
                + ", zcopy(tx=" + LightBusDriver.percentage(cFragProduced - cFragCopied, cFragProduced)
                + ", rx=" + LightBusDriver.percentage(cFragReceived - cCopyFragReceived, cFragReceived) + ")"
                + ", busyFlush(cpu=" + LightBusDriver.percentage(cMicroTxSpin, cMillis * 1000) + ")"
                + ", buffered(" + new MemorySize(f_cbBuffered.get()) + "/" + f_cFragBuffered
                    + ", pending(ack=" + LightBusDriver.percentage(cFragTxNoTxSpace, cFragTxAttempt)
                    + ", credit=" + LightBusDriver.percentage(cFragTxNoRxSpace, cFragTxAttempt)
                    + ", backlog=" + LightBusDriver.percentage(cFragTxNotEmpty, cFragTxAttempt)
                    + ", retry=" + LightBusDriver.percentage(cFragTxRetry, cFragTxAttempt)
                    + "))"
                + ", outstanding=" + new MemorySize(m_cbOutstanding) + "/" + m_cFragOutstanding
                + ", foreground(sends=" + LightBusDriver.percentage(cSendForeground, cSent)
                + ", acks=" + LightBusDriver.percentage(cAckForeground, cAckTotal)
                    + ")"
                + ", userspace(acks=" + LightBusDriver.percentage(cAckTotal - cAckSystem, cAckTotal)
                + ", awaits=" + LightBusDriver.percentage(cAwaitUser, cAwaitTotal)
                    + ")"
                + ", system(awaits=" + cAwaitSystem * 1000 / cMillis
                + "/s, last=" + new Duration(ldtNow - m_ldtOSAwaitLast, Duration.Magnitude.MILLI)
                    + ")"
                + ", acks/await=" + String.format("%.2f", (double) cAckTotal / Math.max(1, cAwaitTotal))
                ;
    }

    // ----- data members ---------------------------------------------------

    long m_cFragSentLast;
    long m_cSendForegroundLast;
    long m_cSendBackgroundLast;
    long m_cAckForegroundLast;
    long m_cAckBackgroundLast;
    long m_cAckSystemLast;
    long m_cMicroTxSpinLast;
    long m_cFragCopiedLast;
    long m_cFragProducedLast;
    long m_cbSentLast;
    long m_cbReceivedLast;
    long m_cFragReceivedLast;
    long m_cCopyFragReceivedLast;
    long m_cAwaitSystemLast;
    long m_cAwaitUserLast;
    long m_cFragTxRetryLast;
    long m_cFragTxNoRxSpaceLast;
    long m_cFragTxNoTxSpaceLast;
    long m_cFragTxNotEmptyLast;
    /**
     * Starts at construction, so the first description covers the bus's whole life.
     */
    long m_ldtLast = System.currentTimeMillis();

    /**
     * Fragment size assumed until the handshake negotiates one.
     */
    protected static final int MIN_MESSAGE_SIZE = 1024;
    /**
     * Two 8-byte ids plus the sequence and type bytes.
     */
    protected static final int MESSAGE_HEADER_SIZE = 18;
    protected static final int MESSAGE_CONN_SEQ_OFFSET = 16;
    protected static final int MESSAGE_TYPE_OFFSET = 17;
    protected static final byte HEADER_TYPE_APP_SINGLE = 0;
    protected static final byte HEADER_TYPE_APP_FRAGMENT = 1;
    protected static final byte HEADER_TYPE_CREDIT = 2;
    protected static final byte HEADER_TYPE_SYNC = 3;
    /**
     * Four-byte credit count plus one request flag byte.
     */
    protected static final int MESSAGE_CREDIT_SIZE = 5;
    /**
     * Eight-byte acked count plus one propagate flag byte.
     */
    protected static final int MESSAGE_SYNC_SIZE = 9;
    /**
     * Lowest credit grant per connection, however many connections share a receiver.
     */
    protected static final int MIN_CREDIT_ALLOWANCE = 3;
    /**
     * Application fragments need at least this many credits left, so at least one credit always
     * remains for a credit fragment.
     */
    protected static final int MIN_CREDIT_APP_SEND = 2;

    protected final LightBusDriver f_driver;

    protected final BufferManager f_mgr;
    protected final KeyRegistry f_regKey;

    /**
     * The shared receiver bound to a polling event collector, or null when each connection
     * acquires its own.
     */
    protected LightBusDriver.Receiver m_receiverPolling;

    protected final Context f_ctxTx;

    // the channel of the tx context, used for scheduling tx tasks
    protected final SelectableChannel f_ctxTxChan;

    /**
     * Direct so the context can read the byte a waking thread writes, as set up in the
     * constructor.
     */
    protected final ByteBuffer f_bufTxWakeup = ByteBuffer.allocateDirect(1);
    protected final AtomicInteger f_cLocalBacklogExcessive = new AtomicInteger();
    /**
     * Maps peer ids to connections; written in open and doDisconnect and read by receiver threads
     * in FragmentCollector.add.
     */
    protected final LongArray<MessageConnection> f_laPeers = new CopyOnWriteLongArray();
    /**
     * Work that must run under the tx lock; whichever thread takes the lock drains it.
     */
    protected final Queue<Runnable> f_queueTxTask = new ConcurrentLinkedQueue<>();
    /**
     * A state word, not a blocking lock: threads that fail to take it return or retry instead of
     * waiting.
     */
    protected final AtomicInteger f_lockTx = new AtomicInteger(0);
    protected static final int TX_UNLOCKED = 0;
    protected static final int TX_LOCK_FOREGROUND = 1;
    protected static final int TX_LOCK_BACKGROUND = 2;
    protected final BacklogTransmitter f_taskTx = new BacklogTransmitter();
    /**
     * Shared by send() while queueing messages and taken exclusively by doRelease while queueing a
     * release.
     */
    protected final ReadWriteLock f_lockConnection = new ReentrantReadWriteLock();
    protected final Lock f_lockReadConnection = f_lockConnection.readLock();
    protected final Lock f_lockWriteConnection = f_lockConnection.writeLock();
    protected final int f_cMicrosBusyFlush;
    protected final int f_cMicrosBusyBackgroundFlush;
    protected final int f_cMillisAutoFlush;
    protected final long f_cbAutoFlush;
    /**
     * Null when concurrent connects are not limited, which disables deferral.
     */
    protected final List<MessageConnection> f_listConnectDeferred;
    /**
     * Bytes accepted by send() or queued as control messages but not yet handed to a queue,
     * headers included.
     */
    protected final AtomicLong f_cbBuffered = new AtomicLong();
    protected final AtomicLong f_cFragBuffered = new AtomicLong();
    /**
     * Buffered bytes of connections whose backlog is blocked on peer credits; when it covers all
     * buffered bytes, flushing again cannot help.
     */
    protected long m_cbBufferedCredits;
    /**
     * Bytes handed to queues and awaiting completion, checked against f_cbTxLimit.
     */
    protected long m_cbOutstanding;
    protected int m_cFragOutstanding;
    protected final long f_cFragTxLimit;
    protected final long f_cbTxLimit;
    protected final long f_cbTxLimitConn;
    /**
     * Outstanding fragment count at which a foreground flush drains completions first.
     */
    protected final long f_cAckPollLimit;
    protected long m_cFragSent;
    protected long m_cAcks;
    protected long m_cSendForeground;
    protected long m_cAckForeground;
    protected long m_cAckSystem;
    protected long m_cAwaitUser;
    protected long m_cAwaitSystem;
    protected long m_cSendBackground;
    protected long m_cAckBackground;
    protected long m_cFragProduced;
    protected long m_cFragCopied;
    /**
     * Connections whose first fragment is in flight or that are recovering from a failure;
     * compared with the concurrent connect limit.
     */
    protected int m_cEstablishing;
    /**
     * Sync fragments in flight; process does not busy-poll while any remain.
     */
    protected int m_cSyncing;
    protected long m_ldtOSAwaitLast;
    /**
     * Next free accept time shared by all connections to stagger handshakes.
     */
    protected final AtomicLong f_ldtNextAccept = new AtomicLong();
    protected long m_cbSent;
    protected final AtomicLong f_cbReceived = new AtomicLong();
    protected final AtomicLong f_cFragReceived = new AtomicLong();
    protected final AtomicLong f_cCopyFragReceived = new AtomicLong();
    /**
     * Last bus-wide sync, used to throttle syncs started by failures or propagated from peers.
     */
    protected long m_ldtSyncLast;
    /**
     * Refusals by reason: queue refusal or resend pending, missing credits, full window, and a
     * non-empty backlog.
     */
    protected long m_cFragTxRetry;
    protected long m_cFragTxNoRxSpace;
    protected long m_cFragTxNoTxSpace;
    protected long m_cFragTxNotEmpty;
}
