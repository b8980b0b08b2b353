// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.builder;

import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.ConfigurableCacheFactory;

/**
 * Builds maps from a scheme; only its dependencies holder is used.
 */
public interface MapBuilder
    {
    /**
     * What a map is built for.
     */
    public static class Dependencies
        {
        public Dependencies(ConfigurableCacheFactory factory, BackingMapManagerContext ctx, ClassLoader loader,
                String sCacheName, String sServiceType)
            {
            f_sCacheName = sCacheName;
            }

        /**
         * @return the name of the cache the map is for
         */
        public String getCacheName()
            {
            return f_sCacheName;
            }

        public void setBackup(boolean fBackup)
            {
            m_fBackup = fBackup;
            }

        public void setBlind(boolean fBlind)
            {
            m_fBlind = fBlind;
            }

        private final String f_sCacheName;

        private boolean m_fBackup;

        private boolean m_fBlind;
        }
    }
