// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A thread-safe set; iteration works on a snapshot.
 */
public class SafeHashSet
        extends CopyOnWriteArraySet
    {
    }
