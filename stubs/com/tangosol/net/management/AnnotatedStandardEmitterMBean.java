// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.management;

import com.tangosol.net.management.annotation.Description;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;

/**
 * A standard MBean that emits notifications and takes its descriptions from
 * {@link Description} annotations of its interface.
 */
public class AnnotatedStandardEmitterMBean
        extends StandardEmitterMBean
    {
    /**
     * @param oImpl  the implementation
     * @param clz    the MBean interface
     *
     * @throws NotCompliantMBeanException if the implementation does not fit the interface
     */
    public AnnotatedStandardEmitterMBean(Object oImpl, Class clz)
            throws NotCompliantMBeanException
        {
        super(oImpl, clz, new NotificationBroadcasterSupport());
        f_clz = clz;
        }

    @Override
    protected String getDescription(MBeanInfo info)
        {
        Description desc = (Description) f_clz.getAnnotation(Description.class);
        return desc == null ? super.getDescription(info) : desc.value();
        }

    @Override
    protected String getDescription(MBeanAttributeInfo info)
        {
        for (String sPrefix : new String[] {"get", "is"})
            {
            String sDesc = describe(sPrefix + info.getName());
            if (sDesc != null)
                {
                return sDesc;
                }
            }
        return super.getDescription(info);
        }

    @Override
    protected String getDescription(MBeanOperationInfo info)
        {
        String sDesc = describe(info.getName());
        return sDesc == null ? super.getDescription(info) : sDesc;
        }

    /**
     * Return the description of the interface's method of the given name, or null.
     */
    private String describe(String sMethod)
        {
        for (java.lang.reflect.Method method : f_clz.getMethods())
            {
            Description desc = method.getAnnotation(Description.class);
            if (desc != null && method.getName().equals(sMethod))
                {
                return desc.value();
                }
            }
        return null;
        }

    private final Class f_clz;
    }
