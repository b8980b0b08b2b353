// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.filter;

import com.tangosol.util.Filter;

/**
 * A filter that every object satisfies.
 */
public class AlwaysFilter
        implements Filter
    {
    @Override
    public boolean evaluate(Object o)
        {
        return true;
        }

    /**
     * The shared instance.
     */
    public static final AlwaysFilter INSTANCE = new AlwaysFilter();
    }
