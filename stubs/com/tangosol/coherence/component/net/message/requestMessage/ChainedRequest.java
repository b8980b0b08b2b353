// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message.requestMessage;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.RequestMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A request passed along a list of members.
 */
public class ChainedRequest
        extends RequestMessage
    {
    public ChainedRequest(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public void setMemberList(List listMembers)
        {
        m_listMembers = listMembers;
        }

    @Override
    public Set getRecipients()
        {
        return m_listMembers == null ? new HashSet() : new HashSet(m_listMembers);
        }

    private List m_listMembers;
    }
