// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;

/**
 * Builds instances of a type from configuration.
 *
 * @param <T>  the type built
 */
public interface ParameterizedBuilder<T>
    {
    /**
     * Realize an instance.
     *
     * @param resolver    resolves configuration parameters
     * @param loader      the class loader to use
     * @param listParams  explicit parameters, or null
     *
     * @return the instance
     */
    public T realize(ParameterResolver resolver, ClassLoader loader, ParameterList listParams);
    }
