/*
 * Connection handshake request carrying the caller's request id, its current and supported
 * protocol versions and its cluster name. On receipt, process hands the request and its
 * continuation to the control service's onConnectRequest. The nested Result carries the answer, a
 * cluster name and the protocol version to use, with its own type id 431 and a fixed
 * implementation version of 1. The request status is transient and is not part of the serialized
 * form.
 */
package com.tangosol.internal.federation.protocol;

import com.oracle.common.base.Continuation;
import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Request;
import com.tangosol.net.messaging.Response;

import java.io.IOException;

public class ConnectRequest
        extends AbstractFederationMessage
        implements Request
    {

    // ----- Message interface ---------------------------------------------

    @Override
    public int getTypeId()
        {
        // Returns 430, distinct from the nested Result (431) and FederationResponse (432).
        return TYPE_ID;
        }

    // ----- Request methods -----------------------------------------------

    @Override
    public long getId()
        {
        // The id travels at POF index 0, so it survives serialization, unlike the status.
        return m_nRequestId;
        }

    @Override
    public void setId(long nId)
        {
        m_nRequestId = nId;
        }

    @Override
    public Status getStatus()
        {
        return m_status;
        }

    @Override
    public void setStatus(Status status)
        {
        // m_status is transient and writeExternal does not write it, so a deserialized request
        // reports a null status until this is called.
        m_status = status;
        }

    @Override
    public Response ensureResponse()
        {
        // No Response can be obtained from this request; this method always throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
        }

    /**
     * Returns the cluster name of the calling participant.
     *
     * @return the cluster name of the calling participant
     */
    public String getClusterName()
        {
        return m_sCluster;
        }

    /**
     * Sets the cluster name of the calling participant.
     *
     * @param sClusterName  the cluster name of the calling participant
     */
    public void setClusterName(String sClusterName)
        {
        m_sCluster = sClusterName;
        }

    /**
     * Current and supported versions are written at POF indexes 1 and 2, and readExternal restores
     * them in that order.
     */
    public void setCurrentVersion(int nCurrentVersion)
        {
        m_nCurrentVersion = nCurrentVersion;
        }

    public void setSupportedVersion(int nSupportedVersion)
        {
        m_nSupportedVersion = nSupportedVersion;
        }

    public int getCurrentVersion()
        {
        return m_nCurrentVersion;
        }

    public int getSupportedVersion()
        {
        return m_nSupportedVersion;
        }

    // ----- AbstractFederationMessage interface ---------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        // Completion is left to the control service, which receives the continuation; setControl
        // must have been called first, or getControl() returns null and this throws.
        getControl().onConnectRequest(this, continuation);
        }

    // ----- EvolvablePortableObject interface -----------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // Reads must use the same indexes and types as writeExternal: id at 0, current version at
        // 1, supported version at 2, cluster name at 3.
        m_nRequestId      = in.readLong(0);
        m_nCurrentVersion = in.readInt(1);
        m_nSupportedVersion = in.readInt(2);
        m_sCluster        = in.readString(3);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeLong(0, m_nRequestId);
        out.writeInt(1, m_nCurrentVersion);
        out.writeInt(2, m_nSupportedVersion);
        out.writeString(3, m_sCluster);
        }

    // ----- Object implementation -----------------------------------------

    @Override
    public String toString()
        {
        // Formats all four serialized fields; for example id 7, versions 1 and 1 and cluster c
        // give ConnectRequest{RequestId=7, CurrentVersion=1, SupportedVersion=1, ClusterName=c}.
        return "ConnectRequest{" +
                "RequestId="        + m_nRequestId +
                ", CurrentVersion="   + m_nCurrentVersion +
                ", SupportedVersion=" + m_nSupportedVersion +
                ", ClusterName="    + m_sCluster +
               '}';
        }

    // ----- inner class: Result -------------------------------------------

    /**
     * The Result represents a successful connect response.
     */
    public static class Result
            extends AbstractEvolvable
            implements EvolvablePortableObject
        {
        // ----- accessors -------------------------------------------------

        public void setClusterName(String sCluster)
            {
            m_sCluster = sCluster;
            }

        public void setProtocolVersion(int nProtocolVersion)
            {
            m_nProtocolVersion = nProtocolVersion;
            }

        public String getClusterName()
            {
            return m_sCluster;
            }

        /**
         * Zero until set or read, since the field has no initializer.
         */
        public int getProtocolVersion()
            {
            return m_nProtocolVersion;
            }

        // ----- EvolvablePortableObject interface -------------------------
    
        @Override
        public int getImplVersion()
            {
            // Fixed at 1 for every Result, independent of the protocol version it carries.
            return 1;
            }
    
        @Override
        public void readExternal(PofReader in) throws IOException
            {
            // Cluster name at index 0 and protocol version at index 1, matching writeExternal.
            m_sCluster           = in.readString(0);
            m_nProtocolVersion   = in.readInt(1);
            }

        @Override
        public void writeExternal(PofWriter out) throws IOException
            {
            out.writeString(0, m_sCluster);
            out.writeInt(1, m_nProtocolVersion);
            }

        // ----- Object methods --------------------------------------------

        @Override
        public String toString()
            {
            return "Result{" +
                    "cluster=" + m_sCluster +
                    ", ProtocolVersion=" + m_nProtocolVersion +
                    '}';
            }

        // ----- data members ----------------------------------------------

        /**
         * The cluster name of the calling participant.
         */
        private String m_sCluster;

        /**
         * The protocol version to use for communication with the calling
         * participant.
         */
        private int m_nProtocolVersion;

        // Constants
        /**
         * The TypeId for ConnectRequest.Result.
         */
        public static final int TYPE_ID = 431;
        }

    // ----- data members ----------------------------------------------

    private transient Status m_status;

    /**
     * The caller's current version.
     */
    private int m_nCurrentVersion;

    /**
     * The caller's supported version.
     */
    private int m_nSupportedVersion;

    /**
     * The caller's cluster name.
     */
    private String m_sCluster;

    /**
     * The request Id.
     */
    private long m_nRequestId;

    // Constants
    /**
     * The TypeId for ConnectRequest.
     */
    public static final int TYPE_ID = 430;
}
