// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers: members are matched by name and number of arguments, and the
 * arguments must be assignable (a null argument fits any reference parameter).
 */
public class ClassHelper
    {
    /**
     * Create an instance of the class with the constructor that fits the arguments.
     *
     * @param clz      the class
     * @param aoParam  the arguments; null means none
     */
    public static Object newInstance(Class clz, Object[] aoParam)
            throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
        {
        Object[] ao = aoParam == null ? new Object[0] : aoParam;
        for (Constructor ctor : clz.getDeclaredConstructors())
            {
            if (fits(ctor, ao))
                {
                ctor.trySetAccessible();
                return ctor.newInstance(ao);
                }
            }
        throw new NoSuchMethodException(clz.getName() + ".<init> with " + ao.length + " argument(s)");
        }

    /**
     * Invoke the named method (of the object's class or a superclass) that fits the arguments.
     *
     * @param o        the target object
     * @param sName    the method name
     * @param aoParam  the arguments; null means none
     */
    public static Object invoke(Object o, String sName, Object[] aoParam)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
        {
        Object[] ao = aoParam == null ? new Object[0] : aoParam;
        for (Class clz = o.getClass(); clz != null; clz = clz.getSuperclass())
            {
            for (Method method : clz.getDeclaredMethods())
                {
                if (method.getName().equals(sName) && fits(method, ao))
                    {
                    method.trySetAccessible();
                    return method.invoke(o, ao);
                    }
                }
            }
        for (Method method : o.getClass().getMethods())
            {
            if (method.getName().equals(sName) && fits(method, ao))
                {
                return method.invoke(o, ao);
                }
            }
        throw new NoSuchMethodException(o.getClass().getName() + "." + sName + " with " + ao.length + " argument(s)");
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return true if the arguments can be passed to the method or constructor.
     */
    private static boolean fits(Executable exec, Object[] ao)
        {
        Class[] aclz = exec.getParameterTypes();
        if (aclz.length != ao.length)
            {
            return false;
            }
        for (int i = 0; i < aclz.length; i++)
            {
            Class clz = aclz[i];
            if (ao[i] == null ? clz.isPrimitive() : !box(clz).isInstance(ao[i]))
                {
                return false;
                }
            }
        return true;
        }

    /**
     * Return the wrapper class of a primitive type, else the type itself.
     */
    private static Class box(Class clz)
        {
        return !clz.isPrimitive() ? clz : java.lang.invoke.MethodType.methodType(clz).wrap().returnType();
        }
    }
