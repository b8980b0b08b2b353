// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The allowed transitions of a model class; any other transition is ignored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Transitions
    {
    /**
     * The transitions.
     */
    Transition[] value();
    }
