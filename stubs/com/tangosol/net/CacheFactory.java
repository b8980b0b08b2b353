// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net;

import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Base;

import java.time.LocalDateTime;

/**
 * Static access to the cluster, the service configuration and the log.
 */
public class CacheFactory
        extends Base
    {
    // ----- cluster and configuration --------------------------------------

    /**
     * Return the cluster of this process.
     */
    public static Cluster getCluster()
        {
        return CLUSTER;
        }

    /**
     * Return the operational configuration of the service type.
     */
    public static XmlElement getServiceConfig(String sServiceType)
        {
        // the stand-in's services take no operational configuration
        return null;
        }

    // ----- logging --------------------------------------------------------

    /**
     * Return true if messages of the level (0 = always, 1 = error, 2 = warning,
     * 3 = info, 4 to 9 = ever finer detail) are logged.
     */
    public static boolean isLogEnabled(int nLevel)
        {
        return nLevel <= LOG_LEVEL;
        }

    /**
     * Log the message at the info level.
     */
    public static void log(String sMsg)
        {
        log(sMsg, LOG_INFO);
        }

    /**
     * Log the message at the level to System.err if that level is enabled.
     */
    public static void log(String sMsg, int nLevel)
        {
        if (isLogEnabled(nLevel))
            {
            System.err.println(LocalDateTime.now() + " <" + nLevel + "> (thread="
                    + Thread.currentThread().getName() + "): " + sMsg);
            }
        }

    /**
     * Log the stack trace of the throwable at the error level.
     */
    public static void log(Throwable e)
        {
        log(printStackTrace(e), LOG_ERR);
        }

    // ----- constants ------------------------------------------------------

    /**
     * The error level.
     */
    /**
     * The cluster of this process.
     */
    private static final Cluster CLUSTER = new com.tangosol.coherence.component.net.Cluster();

    private static final int LOG_ERR = 1;

    /**
     * The info level.
     */
    private static final int LOG_INFO = 3;

    /**
     * The most detailed level logged, from the system property grid.log.level (default 5).
     */
    private static final int LOG_LEVEL = Integer.getInteger("grid.log.level", 5);
    }
