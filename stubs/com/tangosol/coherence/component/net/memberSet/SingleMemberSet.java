// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.memberSet;

import com.tangosol.coherence.component.net.Member;
import com.tangosol.coherence.component.net.MemberSet;

/**
 * A member set created with one member.
 */
public class SingleMemberSet
        extends MemberSet
    {
    /**
     * Return a new set that holds the member.
     */
    public static SingleMemberSet instantiate(Member member)
        {
        SingleMemberSet setMember = new SingleMemberSet();
        setMember.add(member);
        return setMember;
        }
    }
