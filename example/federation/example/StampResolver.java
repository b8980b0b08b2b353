package federation.example;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.coherence.federation.Conflict;
import com.tangosol.coherence.federation.ConflictFilter;
import com.tangosol.coherence.federation.ConflictResolver;

/**
 * Stamps each local change before it is stored and journaled: the new value becomes
 * "value@participant", or "value@participant<old" when it replaces an old value.
 */
@ConflictFilter(types = Conflict.Type.LOCAL)
public class StampResolver
        implements ConflictResolver
    {
    @Override
    public void resolve(Conflict conflict)
        {
        for (Iterable<ChangeRecord<Object, Object>> records : conflict.getChanges().values())
            {
            for (ChangeRecord<Object, Object> record : records)
                {
                ChangeRecord.Entry<Object, Object> entry = record.getModifiedEntry();
                Object                             oOld  = record.getOriginalEntry().getValue();
                if (entry.getValue() != null)
                    {
                    record.setValue(entry.getValue() + "@" + entry.getSource() + (oOld == null ? "" : "<" + oOld));
                    }
                }
            }
        }
    }
