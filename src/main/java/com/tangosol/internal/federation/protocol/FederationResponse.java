/*
 * Generic reply message carrying the id of the request it answers, a failure flag, and a result
 * that is either a value or a thrown exception. All three are serialized at POF indexes 0 to 2.
 * Processing a received response does nothing, so the continuation is never invoked from here.
 */
package com.tangosol.internal.federation.protocol;

import com.oracle.common.base.Continuation;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Response;

import java.io.IOException;

public class FederationResponse
        extends AbstractFederationMessage
        implements Response
    {

    // ----- AbstractFederationMessage interface ---------------------------

    @Override
    public void process(Continuation<Message> continuation)
        {
        }

    // ----- Message interface ---------------------------------------------

     @Override
     public int getTypeId()
         {
         // Returns 432; ConnectRequest and its Result use 430 and 431.
         return TYPE_ID;
         }

    // ----- Response interface --------------------------------------------

    @Override
    public long getRequestId()
        {
        // The request id is written at POF index 0 and stays 0 when never set.
        return m_nRequestId;
        }

    @Override
    public void setRequestId(long nId)
        {
        m_nRequestId = nId;
        }

    @Override
    public boolean isFailure()
        {
        // False unless set; when true, the result field is meant to hold the thrown exception
        // rather than a value.
        return m_fFailure;
        }

    @Override
    public void setFailure(boolean fFailure)
        {
        m_fFailure = fFailure;
        }

    @Override
    public Object getResult()
        {
        return m_oResult;
        }

    @Override
    public void setResult(Object oResult)
        {
        m_oResult = oResult;
        }

    // ----- PortableObject interface --------------------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        // Index order must match writeExternal: id at 0, failure flag at 1, result at 2. The
        // result is read as a plain object, so its own type must be readable by the POF context.
        m_nRequestId = in.readLong(0);
        m_fFailure   = in.readBoolean(1);
        m_oResult    = in.readObject(2);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeLong(0, m_nRequestId);
        out.writeBoolean(1, m_fFailure);
        out.writeObject(2, m_oResult);
        }

    // ----- Object methods ------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        // Prints the field names as they appear in code, for example
        // FederationResponse{m_nRequestId=5, m_fFailure=false, m_oResult=null}.
        return "FederationResponse{" +
                "m_nRequestId=" + m_nRequestId +
                ", m_fFailure=" + m_fFailure +
                ", m_oResult=" + m_oResult +
                '}';
        }

    // ----- data members -------------------------------------------------

    /**
     * The Request ID.
     */
    private long m_nRequestId;

    /**
     * True if this response represents a failure; false otherwise
     */
    private boolean m_fFailure;

    /**
     * Thrown exception or the result of the request indicated by the
     * associated requestId.
     */
    private Object m_oResult;

    // Constants

    /**
     * The TypeId for FederationResponse.
     */
    public static final int TYPE_ID = 432;
    }
