package com.tangosol.internal.federation.service;

import com.tangosol.net.events.Event;

/**
 * An event raised by a {@link FederatedCacheControl} or {@link DestinationController} when attempting to
 * initialize or when the service has disconnected from the cluster.
 */
public interface FederatedCacheServiceEvent
        extends Event<FederatedCacheServiceEvent.Type>
    {
    /**
     * A reference to the {@link FederatedCacheControl} for this event.
     *
     * @return a reference to the {@link FederatedCacheControl} for this event
     */
    public FederatedCacheControl getFederatedCacheService();

    /**
     * Returns the name of the participant that this event is associated with.
     * <p>
     * For events raised during startup, this will be the currently connecting participant.
     *
     * @return the name of the participant that this event is associated with
     */
    public String getParticipantName();

    /**
     * The type of Event
     */
    public enum Type
        {
        /**
         * Raised when a destination is attempting to connect the first time.
         */
        CONNECTING,

        /**
         * Raised when a destination is attempting to re-connect after a disconnect.
         */
        RECONNECTING,

        /**
         * Raised when a destination has disconnected.
         */
        DISCONNECTED,

        /**
         * Raised when backlog is excessive for a given destination.
         */
        BACKLOG_EXCESSIVE,

        /**
         * Raised when backlog is no longer excessive for a given destination.
         */
        BACKLOG_NORMAL
        }
    }
