package com.tangosol.coherence.federation;

import java.util.Map;

/**
 * The changes that a {@link ConflictResolver} is asked to resolve, by cache name.
 */
public interface Conflict
    {
    /**
     * @return the change records by cache name
     */
    public Map<String, Iterable<ChangeRecord<Object, Object>>> getChanges();

    /**
     * @return whether the changes were made locally or arrived from another participant
     */
    public Type getType();

    // ----- Type enum ------------------------------------------------------

    /**
     * Where the changes come from.
     */
    public static enum Type
        {
        /**
         * Changes made in the local participant.
         */
        LOCAL,

        /**
         * Changes replicated from another participant.
         */
        REMOTE
        }
    }
