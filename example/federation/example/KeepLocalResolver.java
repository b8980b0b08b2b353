package federation.example;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.coherence.federation.Conflict;
import com.tangosol.coherence.federation.ConflictResolver;

/**
 * Rejects the changes that arrive from other participants for entries the local participant
 * already holds, so the local values win.
 */
public class KeepLocalResolver
        implements ConflictResolver
    {
    @Override
    public void resolve(Conflict conflict)
        {
        for (Iterable<ChangeRecord<Object, Object>> records : conflict.getChanges().values())
            {
            for (ChangeRecord<Object, Object> record : records)
                {
                if (record.getLocalEntry().getValue() != null)
                    {
                    record.rejectChange();
                    }
                }
            }
        }
    }
