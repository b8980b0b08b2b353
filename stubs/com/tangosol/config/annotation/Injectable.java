// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter that configuration injects; the value names the element, else the setter's
 * name gives it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Injectable
    {
    /**
     * @return the configuration element's name, or "" to derive it from the setter's name
     */
    String value() default "";
    }
