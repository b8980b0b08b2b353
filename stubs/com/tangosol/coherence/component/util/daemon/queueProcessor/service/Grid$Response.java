// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.message.responseMessage.SimpleResponse;

/**
 * The service's generic response carrying one value.
 */
public class Grid$Response
        extends SimpleResponse
    {
    /**
     * Construct a response.
     */
    public Grid$Response(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return this class.
     */
    public static Class get_CLASS()
        {
        return Grid$Response.class;
        }
    }
