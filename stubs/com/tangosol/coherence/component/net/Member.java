// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.tangosol.util.UID;

/**
 * A member of the cluster; the stand-in has one member per JVM.
 */
public class Member
        implements com.tangosol.net.Member
    {
    /**
     * Construct a member with the id and a new unique identifier.
     */
    public Member(int nId)
        {
        f_nId = nId;
        }

    // ----- Member methods -------------------------------------------------

    @Override
    public int getId()
        {
        return f_nId;
        }

    @Override
    public UID getUid()
        {
        return f_uid;
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public String toString()
        {
        return "Member(Id=" + f_nId + ", Uid=" + f_uid + ")";
        }

    // ----- data members ---------------------------------------------------

    /**
     * The id of the member within the cluster.
     */
    private final int f_nId;

    /**
     * The identifier of the member, unique across processes.
     */
    private final UID f_uid = new UID();
    }
