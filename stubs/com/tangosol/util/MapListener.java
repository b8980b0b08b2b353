// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.EventListener;

/**
 * A listener for changes to an {@link ObservableMap}.
 */
public interface MapListener
        extends EventListener
    {
    /**
     * A key was added.
     */
    void entryInserted(MapEvent evt);

    /**
     * The value of a key was replaced.
     */
    void entryUpdated(MapEvent evt);

    /**
     * A key was removed.
     */
    void entryDeleted(MapEvent evt);
    }
