// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

/**
 * Thrown when a request did not complete in time.
 */
public class RequestTimeoutException
        extends RuntimeException
    {
    /**
     * Create the exception with a message.
     */
    public RequestTimeoutException(String sMsg)
        {
        super(sMsg);
        }

    /**
     * Create the exception with a message and a cause.
     */
    public RequestTimeoutException(String sMsg, Throwable eCause)
        {
        super(sMsg, eCause);
        }
    }
