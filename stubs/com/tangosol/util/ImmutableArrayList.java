// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * An immutable set holding the distinct elements of an array in their array order.
 */
public class ImmutableArrayList
        extends AbstractSet
    {
    /**
     * Create the set from the array (which is copied).
     */
    public ImmutableArrayList(Object[] ao)
        {
        f_ao = new LinkedHashSet<>(Arrays.asList(ao)).toArray();
        }

    @Override
    public Iterator iterator()
        {
        return Arrays.asList(f_ao).iterator();
        }

    @Override
    public int size()
        {
        return f_ao.length;
        }

    /**
     * The elements.
     */
    private final Object[] f_ao;
    }
