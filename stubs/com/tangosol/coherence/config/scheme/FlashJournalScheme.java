// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.scheme;

import com.tangosol.coherence.config.builder.MapBuilder;
import com.tangosol.config.expression.ParameterResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scheme of a journal kept on disk; the stand-in keeps it in memory.
 */
public class FlashJournalScheme
    {
    /**
     * @param resolver  resolves configuration parameters
     * @param deps      what the map is for
     *
     * @return a new map
     */
    public Map realizeMap(ParameterResolver resolver, MapBuilder.Dependencies deps)
        {
        return new ConcurrentHashMap();
        }
    }
