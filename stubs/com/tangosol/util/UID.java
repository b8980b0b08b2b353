// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.UUID;

/**
 * A unique identifier (of a cluster member).
 */
public class UID
    {
    /**
     * Create a new identifier, unique across processes.
     */
    public UID()
        {
        f_uuid = UUID.randomUUID();
        }

    @Override
    public String toString()
        {
        return f_uuid.toString();
        }

    /**
     * The random value.
     */
    private final UUID f_uuid;
    }
