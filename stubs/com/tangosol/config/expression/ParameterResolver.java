// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config.expression;

/**
 * Resolves configuration parameters by name.
 */
public interface ParameterResolver
    {
    }
