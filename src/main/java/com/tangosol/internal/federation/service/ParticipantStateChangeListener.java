package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.destination.DestinationController;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;
import com.tangosol.util.ObservableMap;

import java.util.Map;

/**
 * Listener that applies participant state changes to the corresponding {@link DestinationController}.
 */
public class ParticipantStateChangeListener
        implements MapListener
    {
    // ----- constructors ---------------------------------------------------

    public ParticipantStateChangeListener(FederatedCacheControl control)
        {
        f_control = control;
        }

    // ----- ParticipantStateChangeListener methods -------------------------

    /**
     * Initializing the listener by adding itself as a MapListener to the {@link ObservableMap}
     * of destination controllers.    If initialization order is important the {@link FederatedCacheControl}
     * must ensure all {@link DestinationController}'s have been registered meaning all local controllers
     * have been added to the map and then call {@link ParticipantStateChangeListener#init()}.
     */
    public void init()
        {
        getParticipantStateMap().addMapListener(this);
        }

    /**
     * Updates the participant states with the provided map, ensuring any corresponding participant controllers
     * driven by the changing state have been informed if required.
     *
     * @param map  the map containing the participant states to change
     */
    public void updateParticipantStates(Map<String, StateChangeCommand> map)
        {
        getParticipantStateMap().putAll(map);
        }

    /**
     * Provide an observable map for controller state changes.
     *
     * @return the observable map containing all participant controller states across the cluster
     */
    public ObservableMap getParticipantStateMap()
        {
        return f_control.getCacheService().getParticipantStateMap();
        }

    // ----- MapListener methods --------------------------------------------

    @Override
    public void entryInserted(MapEvent evt)
        {
        entryUpdated(evt);
        }

    @Override
    public void entryUpdated(MapEvent evt)
        {
        String sParticipant = (String) evt.getKey();
        DestinationController controller = f_control.getController(sParticipant);
        if (controller != null)
            {
            controller.changeState((StateChangeCommand) evt.getNewValue());
            }
        }

    @Override
    public void entryDeleted(MapEvent evt)
        {
        }

    // ----- data members ---------------------------------------------------

    /**
     * The controller owning this listener.
     */
    private final FederatedCacheControl f_control;
    }
