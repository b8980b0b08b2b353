package com.tangosol.internal.federation.conflict;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.coherence.federation.Conflict;

import java.util.Map;

/**
 * An implementation of a {@link Conflict} for federated caches
 *
 */
public class FederatedConflict
        implements Conflict
    {
    /**
     * @param mapChanges  the map of changes included in the event
     * @param type        the type of event
     */
    public FederatedConflict(Map<String, Iterable<ChangeRecord<Object, Object>>> mapChanges, Type type)
        {
        this.f_mapChanges = mapChanges;
        this.f_type       = type;
        }

    @Override
    public Map<String, Iterable<ChangeRecord<Object, Object>>> getChanges()
        {
        return f_mapChanges;
        }

    @Override
    public Type getType()
        {
        return f_type;
        }

    // ----- data members ---------------------------------------------------

    /**
     * A map of cache names to ChangeRecords
     */
    protected final Map<String, Iterable<ChangeRecord<Object, Object>>> f_mapChanges;

    /**
     * The type of conflict event
     */
    protected final Type f_type;
    }
