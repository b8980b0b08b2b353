// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.TreeMap;

/**
 * A sparse array of objects indexed by long, kept in index order.
 */
public class SparseArray
        extends TreeMap<Long, Object>
    {
    }
