// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.management;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The management registry: registers MBeans in the platform MBeanServer under the domain
 * {@value #DOMAIN}, so they can be read and invoked over JMX.
 */
public class Registry
    {
    /**
     * @param sName  a name relative to the domain, such as "type=Federation,service=S"
     *
     * @return the full name
     */
    public String ensureGlobalName(String sName)
        {
        return sName.startsWith(DOMAIN + ":") ? sName : DOMAIN + ":" + sName;
        }

    /**
     * Register an MBean, replacing any registered under the same name.
     *
     * @param sName  the full name
     * @param oBean  a standard MBean, or an MBean object
     */
    public void register(String sName, Object oBean)
        {
        try
            {
            ObjectName name = new ObjectName(sName);
            if (f_server.isRegistered(name))
                {
                f_server.unregisterMBean(name);
                }
            f_server.registerMBean(oBean, name);
            f_mapBeans.put(sName, oBean);
            }
        catch (Exception e)
            {
            throw new IllegalStateException("Cannot register MBean " + sName + ": " + e, e);
            }
        }

    /**
     * Unregister an MBean, if registered.
     *
     * @param sName  the full name
     */
    public void unregister(String sName)
        {
        try
            {
            ObjectName name = new ObjectName(sName);
            if (f_server.isRegistered(name))
                {
                f_server.unregisterMBean(name);
                }
            f_mapBeans.remove(sName);
            }
        catch (Exception e)
            {
            throw new IllegalStateException("Cannot unregister MBean " + sName + ": " + e, e);
            }
        }

    /**
     * @return the manager that sends notifications of registered MBeans
     */
    public NotificationManager getNotificationManager()
        {
        return f_notificationManager;
        }

    // ----- constants and data members -------------------------------------

    /**
     * The JMX domain of the registered MBeans.
     */
    public static final String DOMAIN = "Grid";

    private final MBeanServer f_server = ManagementFactory.getPlatformMBeanServer();

    private final Map<String, Object> f_mapBeans = new ConcurrentHashMap<>();

    private final NotificationManager f_notificationManager = new NotificationManager(f_mapBeans);
    }
