// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.memberSet;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;

/**
 * A set of one member.
 */
public class SingleMemberSet
        extends MemberSet
    {
    /**
     * @param member  the member
     *
     * @return a set holding the member
     */
    public static SingleMemberSet instantiate(Member member)
        {
        SingleMemberSet set = new SingleMemberSet();
        set.add(member);
        return set;
        }
    }
