// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config;

/**
 * The explicit parameters of a builder's realization; the stand-in passes none.
 */
public interface ParameterList
    {
    }
