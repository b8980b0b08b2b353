// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message.requestMessage;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Poll;

/**
 * The poll of a chained request; it closes when the chain ends.
 */
public class ChainedRequest$Poll
        extends Poll
    {
    public ChainedRequest$Poll(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }
    }
