/*
 * Removes an envelope entry together with the journal record whose key the envelope holds as its
 * binary value. process reads that key, finds the journal cache's backing map through the
 * service's federated cache control, and removes the journal entry if one exists before removing
 * the envelope, both as non-synthetic removals. Any failure is rethrown as an
 * IllegalStateException that names the envelope and the journal key. The processor holds no state,
 * so serialization writes and reads nothing and the shared INSTANCE can be reused.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.processor.AbstractProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Delete an envelope and the corresponding entry from the journal cache.
 */
public class EnvelopeRemoveProcessor
        extends AbstractProcessor
        implements ExternalizableLite, PortableObject
    {
    // ----- AbstractProcessor methods --------------------------------------

    @Override
    public Object process(InvocableMap.Entry entry)
        {
        BinaryEntry                 envelope  = (BinaryEntry) entry;
        // The envelope's value is the journal record's key, kept in internal binary form so it can
        // be looked up directly in the journal backing map.
        Object                      oKeyRec   = envelope.getBinaryValue();

        // An envelope without a value is left in place and nothing is removed.
        if (oKeyRec != null)
            {
            BackingMapManagerContext    ctx        = envelope.getContext();
            FederatedCacheControl       control    = ((FederatedCacheComponent) ctx.getCacheService()).getFederatedCacheControl();
            try
                {
                // A writable backing-map entry is fetched here because it must be removed, not
                // just read.
                BinaryEntry jrnEntry = (BinaryEntry) ctx.getBackingMapContext(control.getJournalCacheName())
                                                        .getBackingMapEntry(oKeyRec);

                // A missing journal record is not treated as an error; the envelope is still
                // removed.
                if (jrnEntry != null)
                    {
                    jrnEntry.remove(false);
                    }
                // Runs only after the journal removal succeeded, so a failure there leaves the
                // envelope still pointing at its record.
                envelope.remove(false);
                }
            catch (Exception e)
                {
                // oKeyRec is in binary form, so we have to convert it to a Java object to generate an exception
                String sKeyRec = ctx.getKeyFromInternalConverter().convert(oKeyRec).toString();

                throw new IllegalStateException(String.format("Exception while deleting envelope %s, journal id %s",
			                                                   entry.getKey(), sKeyRec), e);
                }
            }

        // The processor never returns a result.
        return null;
        }

    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException
        {
        // no-op
        }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException
        {
        // no-op
        }

    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException
        {
        // no-op
        }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException
        {
        // no-op
        }

    // ----- constants ------------------------------------------------------

    /**
     * A global instance of this processor.
     */
    public static final EnvelopeRemoveProcessor INSTANCE = new EnvelopeRemoveProcessor();
    }
