// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message.responseMessage;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * A response carrying one value.
 */
public class SimpleResponse
        extends Message
    {
    public SimpleResponse(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public Object getValue()
        {
        return m_oValue;
        }

    public void setValue(Object oValue)
        {
        m_oValue = oValue;
        }

    private Object m_oValue;
    }
