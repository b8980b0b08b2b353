// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.net.exabus;

/**
 * An addressable party on a message bus.
 */
public interface EndPoint
    {
    /**
     * Return the name that identifies this end point.
     *
     * @return the canonical name
     */
    String getCanonicalName();
    }
