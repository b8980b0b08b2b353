// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.builder;

import com.tangosol.coherence.config.ParameterList;
import com.tangosol.config.expression.ParameterResolver;

/**
 * Builds an instance of a configured class name with its no-argument constructor, as a
 * {@code <class-name>} element names it.
 *
 * @param <T>  the type built
 */
public class InstanceBuilder<T>
        implements ParameterizedBuilder<T>
    {
    /**
     * @param sClassName  the name of the class to instantiate
     */
    public InstanceBuilder(String sClassName)
        {
        f_sClassName = sClassName;
        }

    @Override
    @SuppressWarnings("unchecked")
    public T realize(ParameterResolver resolver, ClassLoader loader, ParameterList listParams)
        {
        try
            {
            return (T) Class.forName(f_sClassName, true, loader).getDeclaredConstructor().newInstance();
            }
        catch (ReflectiveOperationException e)
            {
            throw new IllegalArgumentException("Cannot instantiate " + f_sClassName + ": " + e, e);
            }
        }

    private final String f_sClassName;
    }
