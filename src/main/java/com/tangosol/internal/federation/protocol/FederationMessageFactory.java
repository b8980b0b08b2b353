/*
 * Builds empty Federation messages from a type id: it looks up the class registered with
 * FederationPofContext.INSTANCE, creates it through its no-argument constructor and stamps the
 * factory version on it before returning it.
 */
package com.tangosol.internal.federation.protocol;

import com.tangosol.internal.federation.service.FederationPofContext;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.util.Base;

/**
 * A Protocol.MessageFactory implementation for the Federation protocol.
 */
public class FederationMessageFactory
        implements Protocol.MessageFactory
    {
    /**
     * Construct a Federation MessageFactory instance.
     *
     * @param protocol  the parent Federation protocol
     */
    public FederationMessageFactory(Protocol protocol)
        {
        f_protocol = protocol;
        }

    // ----- MessageFactory interface --------------------------------------

    @Override
    public Protocol getProtocol()
        {
        return f_protocol;
        }

    @Override
    public int getVersion()
        {
        return 1;
        }

    @Override
    public Message createMessage(int nType)
        {
        Class<? extends Message> clz = FederationPofContext.INSTANCE.getClass(nType);
        // An unknown type id yields no class and fails fast with IllegalArgumentException before
        // any instantiation.
        if (clz == null)
            {
            throw new IllegalArgumentException("Unable to instantiate a Message " +
                                               "of type: " + nType);
            }

        try
            {
            Message message = clz.newInstance();

            // The assert only runs with assertions enabled; otherwise a class that is not an
            // AbstractFederationMessage fails at the cast with ClassCastException, which the catch
            // below wraps.
            assert message instanceof AbstractFederationMessage;
            ((AbstractFederationMessage)message).setImplVersion(getVersion());

            return message;
            }
        catch (Exception e)
            {
            // Any failure, such as a missing no-argument constructor, is rethrown as a runtime
            // exception naming the class.
            throw Base.ensureRuntimeException(e,
                "error instantiating a message of type: " + clz.getName());
            }
        }

    // ----- fields --------------------------------------------------------

    /**
     * The parent Federation protocol.
     */
    private final Protocol f_protocol;
    }
