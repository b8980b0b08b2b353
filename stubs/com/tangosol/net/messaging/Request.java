// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.messaging;

/**
 * A message that expects a response.
 */
public interface Request
        extends Message
    {
    public long getId();

    public void setId(long lId);

    public Status getStatus();

    public void setStatus(Status status);

    public Response ensureResponse();

    /**
     * The progress of a request.
     */
    public interface Status
        {
        public void cancel();

        public void cancel(Throwable e);

        public Request getRequest();

        public Response getResponse();

        public boolean isClosed();

        public Response waitForResponse();

        public Response waitForResponse(long cMillis);
        }
    }
