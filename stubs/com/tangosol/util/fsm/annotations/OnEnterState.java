// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model method called when the state is entered: `Instruction m(S prev, S next, Event<S>, ExecutionContext)`.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEnterState
    {
    /**
     * The name of the state.
     */
    String value();
    }
