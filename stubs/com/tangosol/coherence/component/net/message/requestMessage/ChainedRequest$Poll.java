// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message.requestMessage;

import com.tangosol.coherence.Component;

/**
 * The poll of a chained request.
 */
public class ChainedRequest$Poll
        extends com.tangosol.coherence.component.net.Poll
    {
    /**
     * Construct the poll; its parent is the request.
     */
    public ChainedRequest$Poll(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }
    }
