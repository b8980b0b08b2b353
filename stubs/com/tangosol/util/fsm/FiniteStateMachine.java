// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

/**
 * A state machine driven by events.
 *
 * @param <S>  the state type
 */
public interface FiniteStateMachine<S extends Enum<S>>
    {
    /**
     * Return the current state.
     */
    S getState();

    /**
     * Submit an event.
     */
    void process(Event<S> event);

    /**
     * Start accepting events.
     */
    void start();

    /**
     * Stop; later events are ignored.
     */
    void stop();
    }
