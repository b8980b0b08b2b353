// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.messaging;

/**
 * The response to a request.
 */
public interface Response
        extends Message
    {
    public long getRequestId();

    public void setRequestId(long lId);

    public boolean isFailure();

    public void setFailure(boolean fFailure);

    public Object getResult();

    public void setResult(Object oResult);
    }
