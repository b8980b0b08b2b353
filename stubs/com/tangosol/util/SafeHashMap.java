// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe hash map (null keys and values are not allowed).
 */
public class SafeHashMap
        extends ConcurrentHashMap
    {
    }
