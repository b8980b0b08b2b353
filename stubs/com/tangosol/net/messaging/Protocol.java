// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.messaging;

/**
 * A versioned protocol and the factories of its messages.
 */
public interface Protocol
    {
    public String getName();

    public int getCurrentVersion();

    public int getSupportedVersion();

    public MessageFactory getMessageFactory(int nVersion);

    /**
     * Creates the messages of one version of a protocol.
     */
    public interface MessageFactory
        {
        public Protocol getProtocol();

        public int getVersion();

        public Message createMessage(int nType);
        }
    }
