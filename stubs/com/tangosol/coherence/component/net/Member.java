// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import com.tangosol.util.UID;

/**
 * The one member of the stand-in's cluster: this process.
 */
public class Member
        implements com.tangosol.net.Member
    {
    @Override
    public int getId()
        {
        return 1;
        }

    @Override
    public UID getUid()
        {
        return f_uid;
        }

    @Override
    public String toString()
        {
        return "Member(Id=1)";
        }

    private final UID f_uid = new UID();
    }
