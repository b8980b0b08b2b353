// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config.expression;

/**
 * A configured value that is evaluated when it is used.
 *
 * @param <T>  the type of the value
 */
public interface Expression<T>
    {
    /**
     * @param resolver  resolves parameters the expression names
     *
     * @return the value
     */
    public T evaluate(ParameterResolver resolver);
    }
