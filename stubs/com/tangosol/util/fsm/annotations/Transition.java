// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One allowed transition: from any of the named states to the named state.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transition
    {
    /**
     * The names of the states the transition may start from.
     */
    String[] fromStates();

    /**
     * The name of the state the transition leads to.
     */
    String toState();
    }
