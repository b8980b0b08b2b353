package com.tangosol.internal.federation.service;

import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.internal.AbstractEvent;
import com.tangosol.net.events.internal.AbstractEventDispatcher;
import com.tangosol.net.events.internal.NamedEventInterceptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
* Event Dispatcher implementation for {@link com.tangosol.internal.federation.service.FederatedCacheServiceEvent}s.
* <p>
* Federated Cache Service events are composed of "CONNECTING" events, "RECONNECTING" events,
* "DISCONNECTED" events and "BACKLOG_EXCESSIVE" and "BACKLOG_NORMAL" events.
*
*/
public class FederatedCacheServiceDispatcher
        extends AbstractEventDispatcher
    {
    // ----- Constructors --------------------------------------------------

    /**
     * Construct a FederatedCacheServiceDispatcher
     *
     * @param service {@link FederatedCacheControl}
     */
    public FederatedCacheServiceDispatcher(FederatedCacheControl service)
        {
        // Every FederatedCacheServiceEvent type is supported, so interceptors can be registered
        // for any of them.
        super(EVENT_TYPES);

        f_service = service;
        }

    // ----- FederatedCacheServiceDispatcher interface ----------------------

    /**
     * Return the {@link FederatedCacheControl}.
     *
     * @return the {@link FederatedCacheControl}
     */
    public FederatedCacheControl getFederatedCacheService()
        {
        return f_service;
        }

    /**
     * Dispatch a "CONNECTING" event.
     *
     * @param sParticipant the participant name being connected to
     */
    public void dispatchConnecting(String sParticipant)
        {
        // Each dispatch method does nothing when no interceptor is registered for its type.
        dispatchEvent(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type.CONNECTING, sParticipant);
        }

    /**
     * Dispatch a "RECONNECTING" event.
     *
     * @param sParticipant the participant name being reconnected to
     */
    public void dispatchReconnecting(String sParticipant)
        {
        dispatchEvent(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type.RECONNECTING, sParticipant);
        }

    /**
     * Dispatch a "DISCONNECTED" event.
     *
     * @param sParticipant the participant name being disconnected from
     */
    public void dispatchDisconnected(String sParticipant)
        {
        dispatchEvent(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type.DISCONNECTED, sParticipant);
        }

    /**
     * Dispatch a "BACKLOG_EXCESSIVE" event.
     *
     * @param sParticipant the participant where the journal backlog reached
     *                     the excessive threshold.
     */
    public void dispatchBacklogExcessive(String sParticipant)
        {
        dispatchEvent(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type.BACKLOG_EXCESSIVE, sParticipant);
        }

    /**
     * Dispatch a "BACKLOG_NORMAL" event.
     *
     * @param sParticipant the participant where the journal backlog reduced to the normal threshold.
     */
    public void dispatchBacklogNormal(String sParticipant)
        {
        dispatchEvent(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type.BACKLOG_NORMAL, sParticipant);
        }

    // ----- AbstractEventDispatcher methods --------------------------------

    protected void dispatchEvent(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type type, String sParticipant)
        {
        // The interceptor list is looked up per type. With none registered, no event object is
        // created at all.
        List<NamedEventInterceptor<?>> list = getInterceptorMap().get(type);

        if (list != null)
            {
            // A new event is created for each dispatch, carrying the participant name given by the
            // caller.
            new FederatedCacheServiceEvent(this, type, sParticipant).dispatch(list);
            }
        }

    // ----- inner class: federated cache service event ---------------------

    /**
     * A {@link com.tangosol.internal.federation.service.FederatedCacheServiceEvent} implementation
     *
     */
    protected class FederatedCacheServiceEvent
            extends AbstractEvent<com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type>
            implements com.tangosol.internal.federation.service.FederatedCacheServiceEvent
        {
        // ----- Constructor ------------------------------------------

        /**
         * Construct a {@link FederatedCacheServiceEvent}.
         *
         * @param dispatcher the {@link EventDispatcher}
         * @param eventType  this event's type
         * @param sParticipant the participant name associated with the event
         */
        public FederatedCacheServiceEvent(EventDispatcher dispatcher,
                com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type eventType, String sParticipant)
            {
            super(dispatcher, eventType);

            f_sParticipant = sParticipant;
            }

        // ----- FederatedCacheServiceEvent methods -------------------

        /**
         * {@inheritDoc}
         */
        protected void dispatch(Collection<? extends EventInterceptor<?>> colIter)
            {
            // Redeclared so that the enclosing dispatcher can invoke dispatch through this nested
            // class.
            super.dispatch(colIter);
            }

        // ----- Event methods ----------------------------------------

        /**
         * {@inheritDoc}
         */
        public FederatedCacheControl getFederatedCacheService()
            {
            // Returns the enclosing dispatcher's control, so every event from one dispatcher
            // reports the same service.
            return f_service;
            }

        @Override
        public String getParticipantName()
            {
            return f_sParticipant;
            }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getDescription()
            {
            // Appends the service and participant to the base description for diagnostics.
            return super.getDescription() + ", service=" + f_service
                    + ", participant=" + f_sParticipant;
            }

        // ----- data members -----------------------------------------

        /**
         * The participant name.
         */
        private final String f_sParticipant;
        }

    // ----- data members -------------------------------------------------

    /**
     * The {@link FederatedCacheControl}.
     */
    private final FederatedCacheControl f_service;

    // ----- constants  ---------------------------------------------------

    /**
     * Supported Event Types.
     */
    protected static final Set<Enum> EVENT_TYPES =
            Collections.unmodifiableSet(
                    new HashSet<>(Arrays.asList(com.tangosol.internal.federation.service.FederatedCacheServiceEvent.Type.values())));
    }
