package com.tangosol.internal.federation.protocol;

import com.tangosol.net.messaging.Protocol;

/**
 * Federation Protocol implementation.
 */
public class FederationProtocol
        implements Protocol
    {
    // ----- Protocol interface --------------------------------------------

    @Override
    public String getName()
        {
        return "Federation";
        }

    @Override
    public int getCurrentVersion()
        {
        // Current and supported are both 1, so the only version this side accepts is 1.
        return CURRENT_VERSION;
        }

    @Override
    public int getSupportedVersion()
        {
        return SUPPORTED_VERSION;
        }

    @Override
    public MessageFactory getMessageFactory(int nVersion)
        {
        // There is one factory, at version 1; any other requested version throws.
        if (f_factory.getVersion() == nVersion)
            {
            return f_factory;
            }

        throw new IllegalArgumentException("Unsupported version: " + nVersion);
        }

    // ----- data members --------------------------------------------------

    /**
     * The MessageFactory representing CURRENT_VERSION.
     */
    private final MessageFactory f_factory = new FederationMessageFactory(this);

    // ----- Constants -----------------------------------------------------

    /**
     * The current (most recent) version of the Federation Protocol.
     */
    private static final int CURRENT_VERSION = 1;

    /**
     * The oldest version of the Federation Protocol that the server side
     * is willing to communicate with.
     */
    private static final int SUPPORTED_VERSION = 1;
    }
