// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config.expression;

import java.util.Map;

/**
 * Resolves configuration parameters from a map of properties.
 */
public class PropertiesParameterResolver
        implements ParameterResolver
    {
    /**
     * @param mapProperties  the properties
     */
    public PropertiesParameterResolver(Map mapProperties)
        {
        }
    }
