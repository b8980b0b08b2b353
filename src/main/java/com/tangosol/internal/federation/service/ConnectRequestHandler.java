package com.tangosol.internal.federation.service;

import com.oracle.common.base.Continuation;
import com.tangosol.internal.federation.protocol.ConnectRequest;
import com.tangosol.internal.federation.protocol.FederationResponse;
import com.tangosol.internal.federation.service.bus.EndPointManager;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;

/**
 * A handler for cluster connection requests.
 *
 */
public class ConnectRequestHandler
        implements Runnable
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a {@link ConnectRequestHandler}.
     *
     * @param request       the connect request
     * @param continuation  the {@link Continuation} to proceed with the response
     * @param protocol      the {@link Protocol} in use
     * @param manager       the {@link EndPointManager}
     */
    public ConnectRequestHandler(ConnectRequest request, Continuation<Message> continuation, Protocol protocol, EndPointManager manager)
        {
        f_request      = request;
        f_continuation = continuation;
        f_protocol     = protocol;
        f_manager      = manager;
        }

    // ---- Runnable interface ---------------------------------------------

    public void run()
        {
        // reconcile the versions

        int nClientVersion    = f_request.getCurrentVersion();
        int nClientSupported  = f_request.getSupportedVersion();
        int nThisVersion      = f_protocol.getCurrentVersion();
        int nThisSupported    = f_protocol.getSupportedVersion();
        // The negotiated version is the lower of the two current versions, and it must still be at
        // or above both sides' minimum supported versions. For example, if this cluster supports 2
        // to 5 and the remote supports 3 to 4, the result is 4 and is accepted. If the remote
        // supports 6 to 7, the result is 5, which is below 6, so the request fails.
        int nVersion          = Math.min(nClientVersion, nThisVersion);

        FederationResponse  response = (FederationResponse) f_manager.getMessageFactory().createMessage(FederationResponse.TYPE_ID);

        // The request id is copied so the caller can match this response to its request on both
        // the success and failure paths.
        response.setRequestId(f_request.getId());

        // The end point is registered only on success, so a rejected handshake leaves nothing
        // registered.
        if (nVersion >= nClientSupported && nVersion >= nThisSupported)
            {
            f_manager.registerEndPoint(f_request.getClusterName(), f_request.getEndPoint(), nVersion);

            ConnectRequest.Result  result = new ConnectRequest.Result();

            result.setClusterName(getClusterName());
            result.setProtocolVersion(nVersion);

            response.setResult(result);
            }
        else
            {
            response.setFailure(true);

            // On failure the result is a readable message rather than a Result object.
            response.setResult(String.format("This cluster supports versions %s to %s; remote cluster supports versions %s to %s",
                    nThisSupported, nThisVersion, nClientSupported, nClientVersion));
            }

        // The continuation is invoked exactly once, whether or not the versions were reconciled.
        f_continuation.proceed(response);
        }


    // ---- helpers ---------------------------------------------------------

    /**
     * Return the name of this cluster.
     *
     * @return the name of this cluster
     */
    protected String getClusterName()
        {
        return CacheFactory.getCluster().getClusterName();
        }


    // ----- data members ---------------------------------------------------

    /**
     * The request.
     */
    private final ConnectRequest f_request;

    /**
     * The {@link Continuation} to proceed when the response is ready.
     */
    private final Continuation<Message> f_continuation;

    /**
     * The {@link Protocol} in use.
     */
    private final Protocol              f_protocol;

    /**
     * The {@link EndPointManager}.
     */
    private final EndPointManager       f_manager;
    }
