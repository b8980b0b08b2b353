// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.scheme;

/**
 * A configured scheme that caches are mapped to.
 */
public interface CachingScheme
    {
    /**
     * @return the scheme's name
     */
    public String getSchemeName();
    }
