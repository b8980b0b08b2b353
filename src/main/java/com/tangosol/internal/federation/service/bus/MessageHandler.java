/*
 * Sends and receives federation messages over a MessageBus and turns bus events into calls on the
 * federated cache control. The constructor creates the bus for the transport named by a system
 * property and makes this object its event collector, so add() receives every bus event. Incoming
 * messages are deserialized with POF and either complete a pending request, for responses, or are
 * processed with a continuation that sends any reply and disposes the event. Outgoing requests get
 * an increasing id and a RequestStatus that stays in a pending map until a response or a
 * cancellation, which a disconnect can cause. start opens the bus; stop closes it and sets a flag
 * that stops onDisconnect from releasing endpoints.
 */
package com.tangosol.internal.federation.service.bus;

import com.oracle.common.base.Collector;
import com.oracle.common.base.Continuation;
import com.oracle.common.base.Converter;
import com.oracle.common.io.BufferManagers;
import com.oracle.common.io.BufferSequence;
import com.oracle.common.io.BufferSequenceInputStream;
import com.oracle.common.io.BufferSequenceOutputStream;
import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.Event;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.internal.federation.protocol.FederationMessage;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.service.FederationPofContext;
import com.tangosol.io.WrapperBufferInput;
import com.tangosol.io.WrapperBufferOutput;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NameService;
import com.tangosol.net.RequestTimeoutException;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;
import com.tangosol.util.Base;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MessageHandler
        implements Collector<Event>
    {
    /**
     * The EndPointManager is built on this same bus and depot, so endpoints it connects are the
     * ones this handler sends to.
     */
    public MessageHandler(FederatedCacheControl control)
        {
        FederatedCacheComponent component = control.getCacheService();
        MessageBus              bus       = component.createMessageBus(f_sFederationTransport);
        Depot                   depot     = component.getDepot();

        bus.setEventCollector(this);

        f_control = control;
        f_bus     = bus;
        f_manager = new EndPointManager(control, bus, depot);
        // The debug flag is read once, so changing the log level later does not switch message
        // tracing on or off.
        f_fDebug  = CacheFactory.isLogEnabled(9);
        }

    /**
     * Every failure while handling an event is logged and never rethrown to the bus. Each branch
     * below is responsible for disposing its event, either directly or through a handler.
     */
    public void add(Event event)
        {
        if (f_fDebug)
            {
            CacheFactory.log("MessageBus event: " + event, 9);
            }
        try
            {
            switch (event.getType())
                {
                // The receipt content is the sequence that sendMessage passed as its own receipt,
                // so disposing it here releases the buffers of a delivered outgoing message.
                case RECEIPT:
                    ((BufferSequence) event.getContent()).dispose();
                    event.dispose();
                    break;
                // The event is not disposed here: onMessage disposes responses, and for other
                // messages the continuation does.
                case MESSAGE:
                    onMessage(event);
                    break;
                case OPEN:
                    registerLocalEndPoint(event.getEndPoint());
                    event.dispose();
                    break;
                case DISCONNECT:
                    onDisconnect(event.getEndPoint());
                    event.dispose();
                    break;
                // Disposal is left to onBacklogExcessive, which hands local-endpoint events to the
                // control undisposed.
                case BACKLOG_EXCESSIVE:
                    onBacklogExcessive(event);
                    break;
                case BACKLOG_NORMAL:
                    onBacklogNormal(event.getEndPoint());
                    event.dispose();
                    break;
                default:
                    event.dispose();
                }
            }
        catch (Throwable t)
            {
            CacheFactory.log(t);
            }
        }

    /**
     * Nothing is buffered, so there is nothing to flush.
     */
    public void flush()
        {
        }

    public void start()
        {
        f_bus.open();
        }

    public void stop()
        {
        try
            {
            // The flag is set before close, so DISCONNECT events raised during shutdown skip
            // f_bus.release.
            m_fStopping = true;
            f_bus.close();
            }
        catch (Exception e)
            {
            // Ignored
            }
        }

    /**
     * The participant must not be null. Its endpoint is resolved and connected on demand, which
     * can throw if the participant cannot be reached.
     */
    public long sendMessage(Message message, String sParticipant)
        {
        assert sParticipant != null;
        return sendMessage(message, getEndPointManager().ensureEndPoint(sParticipant));
        }

    /**
     * Returns the serialized length in bytes. The sequence is passed as both payload and receipt,
     * so the RECEIPT event in add disposes it. The bus is flushed after every send.
     */
    public long sendMessage(final Message message, final EndPoint endpoint)
        {
        MessageBus   bus    = f_bus;
        BufferSequence seq  = f_converterToSequence.convert(message);

        if (f_fDebug)
            {
            CacheFactory.log(String.format("Sending message %s to endpoint %s", message, endpoint),
                             9);
            }

        bus.send(endpoint, seq, seq);

        bus.flush();

        return seq.getLength();
        }

    public Request.Status sendRequest(Request message, String sParticipant)
        {
        return sendRequest(message, getEndPointManager().ensureEndPoint(sParticipant));
        }

    public Request.Status sendRequest(final Request message, final EndPoint endpoint)
        {
        // Ids come from a counter that starts at 0, so they are unique within this handler.
        long lId = f_atomicRequestId.getAndIncrement();

        message.setId(lId);
        // The target endpoint is stored on federation messages so that onDisconnect can find and
        // cancel requests sent to that endpoint.
        if (message instanceof FederationMessage)
            {
            ((FederationMessage) message).setEndPoint(endpoint);
            }

        RequestStatus status = new RequestStatus(message);

        // The status is registered before sending, so a response that arrives quickly still finds
        // it in onResponse.
        f_mapPendingRequest.put(lId, status);

        sendMessage(message, endpoint);

        return status;
        }

    /**
     * A participant already marked disconnected is ignored. An unknown participant gives a null
     * endpoint, which the overload below also ignores.
     */
    public void disconnect(String sParticipant)
        {
        try
            {
            EndPoint endpoint = getEndPointManager().getEndPoint(sParticipant);
            disconnect(endpoint);
            }
        catch (DisconnectedException e)
            {
            // No need to disconnect since already disconnected.
            }
        }

    public void disconnect(EndPoint endpoint)
        {
        if (endpoint != null)
            {
            f_bus.disconnect(endpoint);
            }
        }

    public EndPointManager getEndPointManager()
        {
        return f_manager;
        }

    // ----- internal -------------------------------------------------------

    protected void onMessage(Event event)
        {
        // If deserialization fails, the event is disposed here and the exception propagates to
        // add, which logs it.
        BufferSequence seq        = (BufferSequence) event.getContent();
        Message        message;
        try
            {
            message = f_converterToMessage.convert(seq);
            }
        catch (RuntimeException e)
            {
            event.dispose();
            throw e;
            }
        // The name is null for an endpoint with no mapping, such as one never resolved or
        // registered.
        String         sParticipant = getEndPointManager().getParticipantName(event.getEndPoint());

        if (f_fDebug)
            {
            CacheFactory.log(String.format("%n%nReceived message %s from participant %s%n%n", message, sParticipant),
                             9);
            }

        // Every incoming message is cast to FederationMessage and given its control, sender, size,
        // receive time and endpoint before it is processed.
        FederationMessage fedMsg = (FederationMessage) message;
        fedMsg.setControl(f_control);
        fedMsg.setParticipantName(sParticipant);
        fedMsg.setMessageLength(seq.getLength());
        fedMsg.setReceivedTimestamp(Base.getLastSafeTimeMillis());
        fedMsg.setEndPoint(event.getEndPoint());
        try
            {
            // Responses are disposed in the finally block once matched to a request. For any other
            // message, the EventContinuation takes over the event.
            if (fedMsg instanceof Response)
                {
                onResponse((Response) fedMsg);
                }
            else
                {
                EventContinuation continuation = new EventContinuation(event);
                try
                    {
                    fedMsg.process(continuation);
                    }
                catch (RuntimeException e)
                    {
                    // release the event, unless the continuation already has
                    continuation.proceed(null);
                    throw e;
                    }
                }
            }
        finally
            {
            if (fedMsg instanceof Response)
                {
                event.dispose();
                }
            }
        }

    protected void onResponse(Response response)
        {
        // Looks the request up by the id copied into the response.
        RequestStatus status = f_mapPendingRequest.get(response.getRequestId());

        // null once the request was cancelled, e.g. on disconnect
        if (status != null)
            {
            status.setResponse(response);
            }
        }

    /**
     * On OPEN, binds the cache service name in the local name service to the opened endpoint's
     * canonical name. This is the string EndPointManager.ensureEndPoint on another participant
     * looks up and resolves through its depot.
     */
    protected void registerLocalEndPoint(EndPoint endpoint)
        {
        try
            {
            String      sName         = f_control.getCacheServiceName();
            NameService nameService = NameServiceHelper.getLocalNameService(CacheFactory.getCluster());
            // Unbinding first replaces any binding left from an earlier open.
            nameService.unbind(sName);
            nameService.bind(sName, endpoint.getCanonicalName());

            CacheFactory.log(String.format("Registered federated service %s with MessageBus at %s",
                                           sName, endpoint.getCanonicalName()));
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    protected void onDisconnect(EndPoint endpoint)
        {
        CacheFactory.log(String.format("onDisconnect(%s)", endpoint), 7);
        // The participant name is read before markEndPointDisconnected, because that call removes
        // the reverse mapping.
        String sParticipant = getEndPointManager().getParticipantName(endpoint);

        getEndPointManager().markEndPointDisconnected(endpoint);

        if (sParticipant == null)
            {
            if (CacheFactory.isLogEnabled(7))
                {
                CacheFactory.log(String.format("Disconnected EndPoint %s is not associated with a participant", endpoint), 7);
                }
            }
        else
            {
            // Cancelling removes entries from the pending map while it is being iterated, which
            // ConcurrentHashMap iteration tolerates. Requests are matched by the endpoint stored
            // in sendRequest, and waiting threads get DisconnectedException.
            for (RequestStatus request : f_mapPendingRequest.values())
                {
                if (endpoint.equals(((FederationMessage)request.getRequest()).getEndPoint()))
                    {
                    CacheFactory.log("Canceling request " + request.getRequest(),
                                     7);
                    request.cancel(
                            new DisconnectedException(String.format("EndPoint %s for Participant %s was disconnected",
                                                                    endpoint, sParticipant)));
                    }
                }

            // The control is told only after every matching request has been cancelled, and only
            // when the endpoint had a participant.
            f_control.onDisconnect(sParticipant);
            }

        // Endpoints are not released while stop is closing the bus.
        if (!m_fStopping)
            {
            f_bus.release(endpoint);
            }
        }

    protected void onBacklogExcessive(Event event)
        {
        // A backlog on the local endpoint is passed to the control with the event and is not
        // disposed here. For a remote endpoint, the participant must be known; the control is
        // notified and the event then disposed.
        EndPoint    endpoint    = event.getEndPoint();
        MessageBus  bus         = f_bus;

        if (bus.getLocalEndPoint().equals(endpoint))
            {
            f_control.onLocalBacklog(event);
            }
        else
            {
            String sParticipant = getEndPointManager().getParticipantName(endpoint);
            assert sParticipant != null;

            f_control.onBacklogExcessive(sParticipant);
            event.dispose();
            }
        }

    protected void onBacklogNormal(EndPoint endpoint)
        {
        // Normal backlog on the local endpoint, or on an endpoint with no participant, is ignored.
        if (!f_bus.getLocalEndPoint().equals(endpoint))
            {
            String sParticipant = getEndPointManager().getParticipantName(endpoint);

            if (sParticipant != null)
                {
                f_control.onBacklogNormal(sParticipant);
                }
            }
        }

    // ----- inner class: LocalEvent ----------------------------------------

    /**
     * MESSAGE event carrying a locally "sent" BufferSequence, reported as
     * coming from the local EndPoint.
     */
    protected class LocalEvent
        implements Event
        {
        private LocalEvent(BufferSequence seq)
            {
            m_sequence = seq;
            }

        public Type getType()
            {
            return Type.MESSAGE;
            }

        public EndPoint getEndPoint()
            {
            return f_bus.getLocalEndPoint();
            }

        public Object getContent()
            {
            return m_sequence;
            }

        public Object dispose(boolean fTakeContent)
            {
            throw new UnsupportedOperationException();
            }

        /**
         * Disposing releases the carried sequence; dispose(boolean) is unsupported.
         */
        public void dispose()
            {
            m_sequence.dispose();
            }

        private BufferSequence m_sequence;
        }

    // ----- inner class: EventContinuation ---------------------------------

    protected class EventContinuation
            implements Continuation<Message>
        {
        /**
         * Holds an incoming event until processing finishes; the first proceed call disposes it.
         */
        public EventContinuation(Event event)
            {
            f_event = event;
            }

        public void proceed(Message response)
            {
            try
                {
                // A non-null result is sent back as the reply to the endpoint the event came from.
                // The event is still disposed in the finally block if that send fails.
                if (response != null)
                    {
                    sendMessage(response, f_event.getEndPoint());
                    }
                }
            finally
                {
                if (f_fDisposed.compareAndSet(false, true))
                    {
                    f_event.dispose();
                    }
                }
            }

        private final Event f_event;

        /**
         * True once the event has been disposed.
         */
        private final AtomicBoolean f_fDisposed = new AtomicBoolean();
        }

    // ----- inner class: RequestStatus -------------------------------------

    public class RequestStatus implements Request.Status
        {
        /**
         * Tracks one outstanding request. It is completed once, by setResponse or cancel, and both
         * paths go through onCompletion.
         */
        public RequestStatus(Request request)
            {
            f_request = request;
            }

        @Override
        public boolean isClosed()
            {
            return m_fClosed;
            }

        @Override
        public void cancel()
            {
            cancel(null);
            }

        @Override
        public void cancel(Throwable cause)
            {
            // A cancel without a cause still records an error, so getResponse throws rather than
            // returning null.
            if (cause == null)
                {
                cause = new RuntimeException("Request was canceled");
                }

            setError(cause);
            onCompletion();
            }

        @Override
        public Request getRequest()
            {
            return f_request;
            }

        @Override
        public Response getResponse()
            {
            // An error takes precedence over any response. Before completion this returns null.
            Throwable err = m_error;

            if (err != null)
                {
                throw Base.ensureRuntimeException(err);
                }
            else
                {
                return m_response;
                }
            }

        protected void setError(Throwable err)
            {
            m_error = err;
            }

        public void setResponse(Response response)
            {
            m_response = response;
            onCompletion();
            }

        protected void onCompletion()
            {
            // Removes the request from the pending map and marks it closed before notifying, so a
            // woken waiter sees isClosed as true.
            MessageHandler.this.f_mapPendingRequest.remove(getRequest().getId());

            this.m_fClosed = true;

            synchronized (this)
                {
                notifyAll();
                }
            }

        @Override
        public Response waitForResponse()
            {
            return waitForResponse(-1);
            }

        @Override
        public Response waitForResponse(long cMillis)
            {
            try
                {
                synchronized (this)
                    {
                    long cRemain = cMillis;
                    long ldtStart = Base.getSafeTimeMillis();
                    for (; !isClosed(); )
                        {
                        if (cMillis == -1)
                            {
                            wait();
                            }
                        else
                            {
                            wait(cRemain);
                            }
                        if (isClosed())
                            {
                            break;
                            }

                        cRemain = cMillis - (Base.getSafeTimeMillis() - ldtStart);
                        if (cRemain <= 0)
                            {
                            final String FORMAT = "Request timeout (configured timeout: %sms, elapsed time: %sms)";
                            throw new RequestTimeoutException(
                                    String.format(FORMAT, cMillis, Base.getSafeTimeMillis() - ldtStart));
                            }
                        }

                    return getResponse();
                    }
                }
            catch (InterruptedException e)
                {
                // The interrupt flag is restored before the exception is wrapped, so callers can
                // still see it.
                Thread.currentThread().interrupt();

                throw Base.ensureRuntimeException(e);
                }
            }

        /**
         * Completion state is volatile so it can be read without holding the monitor.
         */
        private final Request                  f_request;
        private volatile Response              m_response;
        private volatile Throwable             m_error;
        private volatile boolean               m_fClosed;
        }

    // ----- converters -----------------------------------------------------

    /**
     * Converter from Message to BufferSequence.
     */
    private final Converter<Message, BufferSequence> f_converterToSequence
            = new Converter<Message, BufferSequence>()
        {
        // Serializes with the federation POF context into buffers from the network direct buffer
        // manager.
        public BufferSequence convert(Message message)
            {
            try
                {
                BufferSequenceOutputStream out
                        = new BufferSequenceOutputStream(BufferManagers.getNetworkDirectManager());
                FederationPofContext.INSTANCE.serialize(new WrapperBufferOutput(out), message);

                return out.toBufferSequence();
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        };

    /**
     * Converter from BufferSequence to Message.
     */
    private final Converter<BufferSequence, Message> f_converterToMessage
            = new Converter<BufferSequence, Message>()
        {
        // Reads one POF-encoded message from the sequence; IOException is wrapped as a runtime
        // exception.
        public Message convert(BufferSequence sequence)
            {
            try
                {
                WrapperBufferInput in
                        = new WrapperBufferInput(new BufferSequenceInputStream(sequence));

                return (Message) FederationPofContext.INSTANCE.deserialize(in);
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }
        };

    // ----- data members ---------------------------------------------------

    private volatile boolean                                    m_fStopping = false;
    /**
     * Boolean indicating that debug logging is enabled.
     */
    private final boolean                                       f_fDebug;

    private final EndPointManager                               f_manager;
    private final FederatedCacheControl                         f_control;
    private final MessageBus                                    f_bus;
    /**
     * Request id to status for requests sent but not yet completed; entries are removed on
     * completion.
     */
    private final ConcurrentMap<Long, RequestStatus>            f_mapPendingRequest = new ConcurrentHashMap<Long, RequestStatus>();
    private final AtomicLong                                    f_atomicRequestId   = new AtomicLong();

    /**
     * Bus transport name, read from a system property with "tmb" as the default.
     */
    private static final String f_sFederationTransport
            = System.getProperty("com.oracle.coherence.federation.transport", "tmb");
    }
