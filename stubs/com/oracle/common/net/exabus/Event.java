// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.net.exabus;

import com.oracle.common.base.Disposable;

/**
 * Something that happened on a message bus.
 */
public interface Event
        extends Disposable
    {
    /**
     * Return the event type.
     *
     * @return the type
     */
    Type getType();

    /**
     * Return the end point the event concerns.
     *
     * @return the end point
     */
    EndPoint getEndPoint();

    /**
     * Return the content: the message bytes for MESSAGE, the receipt for
     * RECEIPT, else null.
     *
     * @return the content
     */
    Object getContent();

    /**
     * Dispose of the event.
     *
     * @param fTakeContent  true if the caller takes over the content (it is
     *                      then not freed)
     *
     * @return the content if taken, else null
     */
    Object dispose(boolean fTakeContent);

    // ----- inner enum: Type -----------------------------------------------

    /**
     * Event types.
     */
    enum Type
        {
        /**
         * The bus is open; the end point is the local one.
         */
        OPEN,

        /**
         * The connection to the end point is gone.
         */
        DISCONNECT,

        /**
         * A message arrived from the end point.
         */
        MESSAGE,

        /**
         * A message sent to the end point was handed to the network.
         */
        RECEIPT,

        /**
         * The backlog to the end point is too large.
         */
        BACKLOG_EXCESSIVE,

        /**
         * The backlog to the end point is back to normal.
         */
        BACKLOG_NORMAL
        }
    }
