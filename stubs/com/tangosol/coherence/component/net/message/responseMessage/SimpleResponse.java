// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net.message.responseMessage;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.net.Message;

/**
 * A response that carries one value.
 */
public class SimpleResponse
        extends Message
    {
    /**
     * Construct a response.
     */
    public SimpleResponse(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the value.
     */
    public Object getValue()
        {
        return m_oValue;
        }

    /**
     * Set the value.
     */
    public void setValue(Object oValue)
        {
        m_oValue = oValue;
        }

    /**
     * The value.
     */
    private Object m_oValue;
    }
