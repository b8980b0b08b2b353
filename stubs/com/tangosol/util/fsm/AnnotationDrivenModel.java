// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

import com.tangosol.util.Base;
import com.tangosol.util.fsm.annotations.OnEnterState;
import com.tangosol.util.fsm.annotations.OnExitState;
import com.tangosol.util.fsm.annotations.Transition;
import com.tangosol.util.fsm.annotations.Transitions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * A model read from an object's class: {@link Transitions} on the class gives the allowed
 * transitions, public methods marked {@link OnEnterState} / {@link OnExitState} are the handlers.
 * State names are the enum constant names.
 *
 * @param <S>  the state type
 */
public class AnnotationDrivenModel<S extends Enum<S>>
        implements Model<S>
    {
    /**
     * Read the model from the object's class.
     *
     * @param clzState  the state enum
     * @param oModel    the object whose handlers are called
     */
    public AnnotationDrivenModel(Class<S> clzState, Object oModel)
        {
        f_oModel = oModel;
        f_mapTransition = new EnumMap<>(clzState);
        f_mapEnter      = new EnumMap<>(clzState);
        f_mapExit       = new EnumMap<>(clzState);

        Transitions transitions = oModel.getClass().getAnnotation(Transitions.class);
        for (Transition transition : transitions == null ? new Transition[0] : transitions.value())
            {
            S stateTo = Enum.valueOf(clzState, transition.toState());
            for (String sFrom : transition.fromStates())
                {
                f_mapTransition.computeIfAbsent(Enum.valueOf(clzState, sFrom), s -> EnumSet.noneOf(clzState)).add(stateTo);
                }
            }

        for (Method method : oModel.getClass().getMethods())
            {
            OnEnterState enter = method.getAnnotation(OnEnterState.class);
            OnExitState  exit  = method.getAnnotation(OnExitState.class);
            if (enter != null || exit != null)
                {
                method.trySetAccessible();
                }
            if (enter != null)
                {
                f_mapEnter.put(Enum.valueOf(clzState, enter.value()), method);
                }
            if (exit != null)
                {
                f_mapExit.put(Enum.valueOf(clzState, exit.value()), method);
                }
            }
        }

    // ----- Model methods --------------------------------------------------

    @Override
    public boolean isTransition(S stateFrom, S stateTo)
        {
        Set<S> setTo = f_mapTransition.get(stateFrom);
        return setTo != null && setTo.contains(stateTo);
        }

    @Override
    public void onExit(S state, Event<S> event, ExecutionContext context)
        {
        Method method = f_mapExit.get(state);
        if (method != null)
            {
            invoke(method, state, event, context);
            }
        }

    @Override
    public Instruction onEnter(S statePrev, S stateNext, Event<S> event, ExecutionContext context)
        {
        Method method = f_mapEnter.get(stateNext);
        return method == null ? Instruction.NOTHING : (Instruction) invoke(method, statePrev, stateNext, event, context);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Call the handler; its exception is rethrown unchecked.
     */
    private Object invoke(Method method, Object... aoArg)
        {
        try
            {
            return method.invoke(f_oModel, aoArg);
            }
        catch (InvocationTargetException e)
            {
            throw Base.ensureRuntimeException(e.getCause());
            }
        catch (IllegalAccessException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    // ----- data members ---------------------------------------------------

    private final Object f_oModel;

    /**
     * The allowed target states by source state.
     */
    private final Map<S, Set<S>> f_mapTransition;

    private final Map<S, Method> f_mapEnter;

    private final Map<S, Method> f_mapExit;
    }
