// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.util.UID;

/**
 * A member of the cluster.
 */
public interface Member
    {
    /**
     * Return the member id.
     */
    public int getId();

    /**
     * Return the unique id of the member.
     */
    public UID getUid();
    }
