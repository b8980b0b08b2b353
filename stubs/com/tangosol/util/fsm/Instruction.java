// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

/**
 * What a state's entry handler asks the machine to do next.
 */
public interface Instruction
    {
    /**
     * Do nothing more.
     */
    Instruction NOTHING = new Instruction()
        {
        };

    // ----- inner class: TransitionTo --------------------------------------

    /**
     * Move to a state: as an instruction, at once; as an event, when processed.
     *
     * @param <S>  the state type
     */
    class TransitionTo<S extends Enum<S>>
            implements Instruction, Event<S>
        {
        /**
         * Ask for the state.
         */
        public TransitionTo(S state)
            {
            f_state = state;
            }

        @Override
        public S getDesiredState()
            {
            return f_state;
            }

        private final S f_state;
        }
    }
