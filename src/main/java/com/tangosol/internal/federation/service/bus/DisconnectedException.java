/*
 * Unchecked exception raised when work targets a federation endpoint or participant already marked
 * disconnected; each constructor passes its message and cause straight to RuntimeException.
 */
package com.tangosol.internal.federation.service.bus;

public class DisconnectedException
        extends RuntimeException
    {
    public DisconnectedException()
        {
        super();
        }

    public DisconnectedException(String sMsg)
        {
        super(sMsg);
        }

    public DisconnectedException(String sMsg, Throwable cause)
        {
        super(sMsg, cause);
        }

    public DisconnectedException(Throwable cause)
        {
        super(cause);
        }
    }
