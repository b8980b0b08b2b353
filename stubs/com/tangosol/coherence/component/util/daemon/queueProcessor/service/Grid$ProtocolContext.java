// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service;

import com.tangosol.coherence.Component;

/**
 * A part of the grid runtime's service that the stand-in does not model; it exists as a child
 * or message class of the service.
 */
public class Grid$ProtocolContext
        extends Component
    {
    public Grid$ProtocolContext(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public static Class get_CLASS()
        {
        return Grid$ProtocolContext.class;
        }
    }
