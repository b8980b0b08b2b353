// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.management;

import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;

/**
 * Sends notifications on behalf of registered MBeans that emit them.
 */
public class NotificationManager
    {
    /**
     * @param mapBeans  the registered MBeans by full name
     */
    public NotificationManager(Map<String, Object> mapBeans)
        {
        f_mapBeans = mapBeans;
        }

    /**
     * Send a notification from a registered MBean to its listeners.
     *
     * @param sName  the MBean's full name
     * @param note   the notification
     */
    public void trigger(String sName, Notification note)
        {
        Object oBean = f_mapBeans.get(sName);
        if (oBean instanceof StandardEmitterMBean)
            {
            ((StandardEmitterMBean) oBean).sendNotification(note);
            }
        else if (oBean instanceof NotificationBroadcasterSupport)
            {
            ((NotificationBroadcasterSupport) oBean).sendNotification(note);
            }
        }

    private final Map<String, Object> f_mapBeans;
    }
