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
            }

        /**
         * Whether the map is a backup map; the stand-in's maps are plain maps either way.
         */
        public void setBackup(boolean fBackup)
            {
            }

        /**
         * Whether the map may skip reading old values; the stand-in's maps are plain maps either way.
         */
        public void setBlind(boolean fBlind)
            {
            }
        }
    }
