// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A thread-safe array of objects indexed by long, kept in index order; readers never block.
 */
public class CopyOnWriteLongArray
        extends ConcurrentSkipListMap<Long, Object>
    {
    }
