package com.tangosol.coherence.federation;

/**
 * Decides what is stored when federated changes are applied.
 */
public interface ConflictResolver
    {
    /**
     * Resolve the given conflict through its change records.
     *
     * @param conflict  the changes to resolve
     */
    public void resolve(Conflict conflict);
    }
