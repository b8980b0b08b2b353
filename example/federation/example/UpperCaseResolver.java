/*
 * Rewrites each non-deleted incoming change so that the stored value is the uppercased text form
 * of the modified value. Without a ConflictFilter, it is called for remote changes only.
 */
package federation.example;

import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.coherence.federation.Conflict;
import com.tangosol.coherence.federation.ConflictResolver;

/**
 * Stores the changes that arrive from other participants with their values in upper case.
 */
public class UpperCaseResolver
        implements ConflictResolver
    {
    @Override
    public void resolve(Conflict conflict)
        {
        for (Iterable<ChangeRecord<Object, Object>> records : conflict.getChanges().values())
            {
            for (ChangeRecord<Object, Object> record : records)
                {
                // Deleted records have no value to rewrite.
                if (!record.isDeleted())
                    {
                    // The lambda is applied as the extractor to the modified value, for example
                    // "abc" becomes "ABC".
                    record.setValue(record.getModifiedEntry().extract(o -> String.valueOf(o).toUpperCase()));
                    }
                }
            }
        }
    }
