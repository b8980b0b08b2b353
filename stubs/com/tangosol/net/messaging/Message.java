// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.messaging;

/**
 * A message of a protocol; running it processes it.
 */
public interface Message
        extends Runnable
    {
    public int getTypeId();

    public Channel getChannel();

    public void setChannel(Channel channel);

    public boolean isExecuteInOrder();
    }
