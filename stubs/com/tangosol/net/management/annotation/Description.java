// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.management.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The description of an MBean or of one of its attributes or operations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Description
    {
    /**
     * @return the description
     */
    String value();
    }
