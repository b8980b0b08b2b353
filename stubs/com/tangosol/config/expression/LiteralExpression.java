// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config.expression;

/**
 * An expression whose value is given.
 *
 * @param <T>  the type of the value
 */
public class LiteralExpression<T>
        implements Expression<T>
    {
    /**
     * @param value  the value
     */
    public LiteralExpression(T value)
        {
        f_value = value;
        }

    @Override
    public T evaluate(ParameterResolver resolver)
        {
        return f_value;
        }

    private final T f_value;
    }
