// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

import com.tangosol.net.CacheFactory;
import com.tangosol.util.Base;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A state machine that never blocks its callers: {@link #process} queues the event on the
 * executor, which handles events one at a time. A declared transition runs the exit handler
 * of the old state, sets the new state, runs the entry handler of the new state and then
 * acts on the returned instruction: a {@link Instruction.TransitionTo} is performed at once in
 * the same task, a {@link ProcessEventLater} is scheduled. Undeclared transitions are ignored;
 * handler exceptions are logged.
 *
 * @param <S>  the state type
 */
public class NonBlockingFiniteStateMachine<S extends Enum<S>>
        implements FiniteStateMachine<S>, ExecutionContext
    {
    /**
     * Create a machine in the initial state.
     *
     * @param sName                         the name (for logs)
     * @param model                         the transitions and handlers
     * @param stateInitial                  the initial state
     * @param executor                      the executor that handles the events
     * @param fIgnoreImpossibleTransitions  accepted; undeclared transitions are always ignored
     */
    public NonBlockingFiniteStateMachine(String sName, Model<S> model, S stateInitial,
            ScheduledExecutorService executor, boolean fIgnoreImpossibleTransitions)
        {
        f_sName    = sName;
        f_model    = model;
        f_executor = executor;
        m_state    = stateInitial;
        }

    // ----- FiniteStateMachine methods -------------------------------------

    @Override
    public S getState()
        {
        return m_state;
        }

    @Override
    public void start()
        {
        m_fStarted = true;
        }

    @Override
    public void stop()
        {
        m_fStopped = true;
        synchronized (f_mapCoalesced)
            {
            f_mapCoalesced.clear();
            }
        }

    /**
     * Queue the event (ignored before start and after stop). A {@link CoalescedEvent} whose
     * discriminator matches one still queued replaces that one's event instead.
     */
    @Override
    public void process(Event<S> event)
        {
        if (!m_fStarted || m_fStopped)
            {
            return;
            }
        if (event instanceof CoalescedEvent)
            {
            CoalescedEvent<S> evtNew = (CoalescedEvent<S>) event;
            synchronized (f_mapCoalesced)
                {
                CoalescedEvent<S> evtQueued = f_mapCoalesced.putIfAbsent(evtNew.f_oDiscriminator, evtNew);
                if (evtQueued != null)
                    {
                    evtQueued.m_event = evtNew.m_event;
                    return;
                    }
                }
            }
        submit(event, m_cTransitions, 0L, TimeUnit.MILLISECONDS);
        }

    @Override
    public String toString()
        {
        return "NonBlockingFiniteStateMachine{name=" + f_sName + ", state=" + m_state + '}';
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Have the executor handle the event after the delay.
     */
    private void submit(Event<S> event, long cTransitions, long cDelay, TimeUnit unit)
        {
        try
            {
            f_executor.schedule(() -> handle(event, cTransitions), cDelay, unit);
            }
        catch (RejectedExecutionException e)
            {
            // the executor is shut down: the machine is being stopped
            }
        }

    /**
     * Handle one event on the executor.
     *
     * @param event         the event
     * @param cTransitions  the transition count when the event was submitted
     */
    private synchronized void handle(Event<S> event, long cTransitions)
        {
        if (event instanceof CoalescedEvent)
            {
            CoalescedEvent<S> evt = (CoalescedEvent<S>) event;
            synchronized (f_mapCoalesced)
                {
                f_mapCoalesced.remove(evt.f_oDiscriminator, evt);
                event = evt.m_event;
                }
            }
        if (event instanceof SubsequentEvent)
            {
            if (cTransitions != m_cTransitions)
                {
                return; // a transition happened since the event was submitted
                }
            event = ((SubsequentEvent<S>) event).f_event;
            }

        while (event != null && !m_fStopped)
            {
            S statePrev = m_state;
            S stateNext = event.getDesiredState();
            if (stateNext == null || !f_model.isTransition(statePrev, stateNext))
                {
                return;
                }
            try
                {
                f_model.onExit(statePrev, event, this);
                }
            catch (Throwable e)
                {
                log("exit handler of " + statePrev, e);
                }

            m_state = stateNext;
            m_cTransitions++;

            Instruction instruction = null;
            try
                {
                instruction = f_model.onEnter(statePrev, stateNext, event, this);
                }
            catch (Throwable e)
                {
                log("entry handler of " + stateNext, e);
                }

            event = null;
            if (instruction instanceof Instruction.TransitionTo)
                {
                event = (Instruction.TransitionTo<S>) instruction;
                }
            else if (instruction instanceof ProcessEventLater)
                {
                ProcessEventLater<S> later = (ProcessEventLater<S>) instruction;
                submit(later.f_event, m_cTransitions, later.f_cDelay, later.f_unit);
                }
            }
        }

    /**
     * Log a handler exception.
     */
    private void log(String sWhere, Throwable e)
        {
        CacheFactory.log(String.format("%s: exception in %s: %s", f_sName, sWhere, Base.printStackTrace(e)), 1);
        }

    // ----- inner class: CoalescedEvent ------------------------------------

    /**
     * An event that merges with a queued one of the same discriminator.
     *
     * @param <S>  the state type
     */
    public static class CoalescedEvent<S extends Enum<S>>
            implements Event<S>
        {
        /**
         * How queued events merge.
         */
        public enum Process
            {
            /**
             * The most recent event replaces the queued one's event.
             */
            MOST_RECENT
            }

        /**
         * Wrap the event.
         *
         * @param event           the event
         * @param mode            how it merges
         * @param oDiscriminator  events with equal discriminators merge
         */
        public CoalescedEvent(Event<S> event, Process mode, Object oDiscriminator)
            {
            m_event          = event;
            f_oDiscriminator = oDiscriminator;
            }

        @Override
        public S getDesiredState()
            {
            return m_event.getDesiredState();
            }

        private volatile Event<S> m_event;

        private final Object f_oDiscriminator;
        }

    // ----- inner class: SubsequentEvent -----------------------------------

    /**
     * An event that is dropped if any transition happened between its submission and its handling.
     *
     * @param <S>  the state type
     */
    public static class SubsequentEvent<S extends Enum<S>>
            implements Event<S>
        {
        /**
         * Wrap the event.
         */
        public SubsequentEvent(Event<S> event)
            {
            f_event = event;
            }

        @Override
        public S getDesiredState()
            {
            return f_event.getDesiredState();
            }

        private final Event<S> f_event;
        }

    // ----- inner class: ProcessEventLater ---------------------------------

    /**
     * An instruction to submit an event after a delay.
     *
     * @param <S>  the state type
     */
    public static class ProcessEventLater<S extends Enum<S>>
            implements Instruction
        {
        /**
         * Submit the event after the delay.
         */
        public ProcessEventLater(Event<S> event, long cDelay, TimeUnit unit)
            {
            f_event  = event;
            f_cDelay = cDelay;
            f_unit   = unit;
            }

        private final Event<S> f_event;
        private final long     f_cDelay;
        private final TimeUnit f_unit;
        }

    // ----- data members ---------------------------------------------------

    private final String f_sName;

    private final Model<S> f_model;

    private final ScheduledExecutorService f_executor;

    /**
     * The queued coalesced events by discriminator.
     */
    private final Map<Object, CoalescedEvent<S>> f_mapCoalesced = new HashMap<>();

    private volatile S m_state;

    /**
     * The number of transitions made.
     */
    private volatile long m_cTransitions;

    private volatile boolean m_fStarted;

    private volatile boolean m_fStopped;
    }
