// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

/**
 * The allowed transitions and the state handlers of a state machine.
 *
 * @param <S>  the state type
 */
public interface Model<S extends Enum<S>>
    {
    /**
     * Return true if the machine may move from one state to the other.
     */
    boolean isTransition(S stateFrom, S stateTo);

    /**
     * Run the exit handler of the state, if any.
     */
    void onExit(S state, Event<S> event, ExecutionContext context);

    /**
     * Run the entry handler of the new state, if any, and return its instruction (NOTHING if none).
     */
    Instruction onEnter(S statePrev, S stateNext, Event<S> event, ExecutionContext context);
    }
