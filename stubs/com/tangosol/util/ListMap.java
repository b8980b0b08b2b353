// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order.
 */
public class ListMap
        extends LinkedHashMap
    {
    }
