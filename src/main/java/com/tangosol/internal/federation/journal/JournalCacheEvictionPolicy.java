package com.tangosol.internal.federation.journal;

import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.cache.ConfigurableCacheMap;

/**
 * A journal cache eviction policy that evicts nothing and instead reports
 * an error through the {@link FederatedCacheControl} when eviction is requested.
 */
public class JournalCacheEvictionPolicy
        implements ConfigurableCacheMap.EvictionPolicy
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Constructor.
     *
     * @param control  {@link FederatedCacheControl} used to report errors
     */
    public JournalCacheEvictionPolicy(FederatedCacheControl control)
        {
        f_control = control;
        }

    // ----- EvictionPolicy interface ---------------------------------------

    @Override
    public void entryTouched(ConfigurableCacheMap.Entry entry)
        {
        // no-op
        }

    @Override
    public void requestEviction(int cMaximum)
        {
        f_control.notifyError("Journal Cache hits the journalcache-highunits limit.");
        }

    @Override
    public String getName()
        {
        return "Journal Cache Eviction Policy.";
        }

    // ----- data members ---------------------------------------------------

    /**
     * {@link FederatedCacheControl} used to report errors.
     */
    private final FederatedCacheControl f_control;
    }
