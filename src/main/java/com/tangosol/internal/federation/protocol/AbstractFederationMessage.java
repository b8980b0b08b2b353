/*
 * Common base for the federation message types. It holds the receive-side context of a message in
 * transient fields: the control service, source end point, participant name, serialized length and
 * receive time. None of that travels in the serialized form, so it must be assigned after a
 * message is read. It also keeps the evolvable implementation version and rejects the
 * channel-based Message operations, leaving concrete subclasses to supply the type id, process and
 * the POF read and write methods.
 */
package com.tangosol.internal.federation.protocol;

import com.oracle.common.net.exabus.EndPoint;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.io.AbstractEvolvable;
import com.tangosol.io.pof.EvolvablePortableObject;
import com.tangosol.net.messaging.Channel;

/**
 * AbstractFederationMessage provides the common representation for Federation protocol messages.
 */
public abstract class AbstractFederationMessage
        extends AbstractEvolvable
        implements FederationMessage, EvolvablePortableObject
    {
    // ----- FederationMessage interface -----------------------------------

    @Override
    public void setControl(FederatedCacheControl control)
        {
        // Subclass process methods call getControl() and invoke a handler on it, so a null control
        // here makes them fail with a NullPointerException.
        m_control = control;
        }

    @Override
    public void setEndPoint(EndPoint endPoint)
        {
        m_endPoint = endPoint;
        }

    @Override
    public void setParticipantName(String sParticipant)
        {
        m_sParticipant = sParticipant;
        }

    @Override
    public void setMessageLength(long cb)
        {
        m_cb = cb;
        }

    @Override
    public void setReceivedTimestamp(long ldt)
        {
        m_ldtReceived = ldt;
        }

    @Override
    public FederatedCacheControl getControl()
        {
        return m_control;
        }

    @Override
    public EndPoint getEndPoint()
        {
        return m_endPoint;
        }

    @Override
    public String getParticipantName()
        {
        return m_sParticipant;
        }

    @Override
    public long getMessageLength()
        {
        return m_cb;
        }

    @Override
    public long getReceivedTimestamp()
        {
        return m_ldtReceived;
        }

    // ----- Message interface ---------------------------------------------

    @Override
    public Channel getChannel()
        {
        // Channel binding, in-order flags and run are not supported; each of these four methods
        // always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
        }

    @Override
    public void setChannel(Channel channel)
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public boolean isExecuteInOrder()
        {
        throw new UnsupportedOperationException();
        }

    @Override
    public void run()
        {
        throw new UnsupportedOperationException();
        }

    // ----- EvolvablePortableObject methods -------------------------------

    @Override
    public int getImplVersion()
        {
        // Zero until setImplVersion is called; FederationMessageFactory.createMessage sets it to
        // its own version, 1.
        return m_nImplVersion;
        }

    public void setImplVersion(int nVersion)
        {
        m_nImplVersion = nVersion;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The evolvable implementation version.
     */
    private int m_nImplVersion;

    /**
     * The message length.
     */
    private transient long m_cb;

    /**
     * The receipt time.
     */
    private transient long m_ldtReceived;

    /**
     * The FederatedCacheControl service.
     */
    private transient FederatedCacheControl m_control;

    /**
     * The source for this message.
     */
    private transient EndPoint m_endPoint;

    /**
     * The participant name for this member.
     */
    private transient String m_sParticipant;
    }
