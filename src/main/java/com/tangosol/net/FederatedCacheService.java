package com.tangosol.net;

import com.tangosol.internal.federation.participant.StateChangeCommand;

/**
 * A distributed cache service whose caches are federated with the other participants.
 */
public interface FederatedCacheService
        extends DistributedCacheService
    {
    /**
     * Change the state of the destination controllers of a participant.
     *
     * @param sParticipant        the participant, or an empty name for all of them
     * @param stateChangeCommand  the state change to apply
     */
    public void updateParticipantState(String sParticipant, StateChangeCommand stateChangeCommand);
    }
