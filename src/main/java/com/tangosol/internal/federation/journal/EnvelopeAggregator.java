package com.tangosol.internal.federation.journal;

import com.oracle.common.collections.ConverterCollections;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.InvocableMap;
import com.tangosol.util.aggregator.AbstractAggregator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aggregate envelopes into a single Map of envelope keys to the journal
 * records they reference.
 * <p>
 * The partial results are combined into one map; the final result
 * converts keys and values from their internal (binary) form.
 */
public class EnvelopeAggregator
        extends AbstractAggregator
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Default constructor (necessary for the ExternalizableLite interface).
     */
    public EnvelopeAggregator() {}

    /**
     * Construct {@link EnvelopeAggregator} instance.
     *
     * @param context the {@link BackingMapManagerContext} associated with
     *                this service
     */
    public EnvelopeAggregator(BackingMapManagerContext context)
        {
        m_ctx = context;
        }

    // ----- AbstractAggregator methods -------------------------------------

    @Override
    protected void init(boolean fFinal)
        {
        // no-op
        }

    @Override
    protected void process(Object o, boolean fFinal)
        {
        assert fFinal;

        m_map.putAll((Map) o);
        }

    @Override
    protected void processEntry(InvocableMap.Entry entry)
        {
        if (entry.isPresent())
            {
            BinaryEntry                 binEntry   = (BinaryEntry) entry;
            BackingMapManagerContext    ctx        = binEntry.getContext();
            Object                      oKey       = binEntry.getBinaryValue();
            FederatedCacheControl       control    = ((FederatedCacheComponent)  ctx.getCacheService())
                                                                                 .getFederatedCacheControl();
            BinaryEntry                 entryJrn   = (BinaryEntry) ctx.getBackingMapContext(control.getJournalCacheName())
                                                                     .getReadOnlyEntry(oKey);
            if (entryJrn == null)
                {
                // oKey is in binary form, so we have to convert it to a Java object to generate an exception
                String sKey = ctx.getKeyFromInternalConverter().convert(oKey).toString();

                throw new IllegalStateException(String.format("Journal record not found for envelope %s, journal record id %s",
                        entry.getKey(), sKey));
                }

            m_map.put(binEntry.getBinaryKey(), entryJrn.getBinaryValue());
            }
        else
            {
            throw new IllegalStateException(String.format("Envelope %s does not contain a journal record id", entry.getKey()));
            }
        }

    @Override
    protected Object finalizeResult(boolean fFinal)
        {
        if (fFinal)
            {
            BackingMapManagerContext ctx = m_ctx;
            return new ConverterCollections.ConverterMap(m_map,
                    ctx.getKeyFromInternalConverter(),
                    ctx.getKeyToInternalConverter(),
                    ctx.getValueFromInternalConverter(),
                    ctx.getValueToInternalConverter());
            }

        return m_map;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The backing map context for the federated cache, it's needed for
     * deserializing the batch elements.
     */
    private transient BackingMapManagerContext m_ctx;

    /**
     * The map accumulation target.
     */
    private transient Map m_map = new ConcurrentHashMap<>();

    /**
     *  The name of the cache the contents of which the aggregator accesses.
     */
    public static final String CACHE_NAME = "Envelope";
    }
