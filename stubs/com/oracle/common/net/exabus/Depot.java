// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.net.exabus;

/**
 * Resolves end point names to end points.
 */
public class Depot
    {
    /**
     * Return the end point of a canonical name ({@code tmb://host:port}).
     *
     * @param sName  the canonical name
     *
     * @return the end point
     *
     * @throws IllegalArgumentException if the name is not a tmb address
     */
    public EndPoint resolveEndPoint(String sName)
        {
        return TcpMessageBus.TcpEndPoint.of(sName);
        }
    }
