// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

/**
 * Something that asks a state machine to move to a state.
 *
 * @param <S>  the state type
 */
public interface Event<S extends Enum<S>>
    {
    /**
     * Return the state this event asks for.
     */
    S getDesiredState();
    }
