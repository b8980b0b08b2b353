// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Static helpers shared by the grid runtime.
 */
public class Base
    {
    // ----- assertions and checks ------------------------------------------

    /**
     * Throw an IllegalStateException with the message if the condition is false.
     */
    public static void azzert(boolean fCondition, String sMsg)
        {
        if (!fCondition)
            {
            throw new IllegalStateException("Assertion failed: " + sMsg);
            }
        }

    /**
     * Return the object, or throw an IllegalArgumentException naming it if it is null.
     */
    public static <T> T checkNotNull(T o, String sName)
        {
        if (o == null)
            {
            throw new IllegalArgumentException(sName + " must not be null");
            }
        return o;
        }

    /**
     * Return the string, or throw an IllegalArgumentException naming it if it is null or empty.
     */
    public static String checkNotEmpty(String s, String sName)
        {
        if (s == null || s.isEmpty())
            {
            throw new IllegalArgumentException(sName + " must not be null or empty");
            }
        return s;
        }

    // ----- exceptions -----------------------------------------------------

    /**
     * Return the throwable itself if unchecked, else wrapped in a WrapperException.
     */
    public static RuntimeException ensureRuntimeException(Throwable e)
        {
        return e instanceof RuntimeException ? (RuntimeException) e : new WrapperException(e);
        }

    /**
     * Return a RuntimeException with the message that wraps the throwable.
     */
    public static RuntimeException ensureRuntimeException(Throwable e, String sMsg)
        {
        return sMsg == null ? ensureRuntimeException(e) : new RuntimeException(sMsg, e);
        }

    /**
     * Return the stack trace of the throwable as a String.
     */
    public static String printStackTrace(Throwable e)
        {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
        }

    // ----- misc -----------------------------------------------------------

    /**
     * Compare two possibly null objects for equality.
     */
    public static boolean equals(Object o1, Object o2)
        {
        return Objects.equals(o1, o2);
        }

    /**
     * Return the calling thread's context class loader, or this class's loader if it has none.
     */
    public static ClassLoader getContextClassLoader()
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? Base.class.getClassLoader() : loader;
        }

    // ----- time -----------------------------------------------------------

    /**
     * Return the wall-clock time in millis, never lower than a value returned before.
     */
    public static long getSafeTimeMillis()
        {
        return s_atomicLastSafe.accumulateAndGet(System.currentTimeMillis(), Math::max);
        }

    /**
     * Return the safe time; no stale copy is kept, so this is the same as {@link #getSafeTimeMillis()}.
     */
    public static long getLastSafeTimeMillis()
        {
        return getSafeTimeMillis();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The highest safe time returned so far.
     */
    private static final AtomicLong s_atomicLastSafe = new AtomicLong();
    }
