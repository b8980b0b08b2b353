package com.tangosol.internal.federation;

import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.topology.Topology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The realized federation configuration: the participants that the local participant knows,
 * which of them is local, and the topologies. The one realized last is the process' instance.
 */
public class Federation
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a Federation and make it the instance that {@link #getInstance()} returns.
     *
     * @param colParticipants  the realized participants, local included
     * @param colTopologies    the realized topologies
     * @param local            the local participant
     */
    public Federation(Collection<Participant> colParticipants, Collection<Topology> colTopologies, Participant local)
        {
        f_colParticipants = Collections.unmodifiableCollection(new ArrayList<>(colParticipants));
        f_colTopologies   = Collections.unmodifiableCollection(new ArrayList<>(colTopologies));
        f_local           = local;

        List<Participant> listDest = new ArrayList<>(colParticipants);
        listDest.remove(local);
        f_colDestinations = Collections.unmodifiableCollection(listDest);

        s_instance = this;
        }

    // ----- Federation methods ---------------------------------------------

    /**
     * @return the Federation realized in this process, or null if none was
     */
    public static Federation getInstance()
        {
        return s_instance;
        }

    /**
     * @return the local participant
     */
    public Participant getLocalParticipant()
        {
        return f_local;
        }

    /**
     * @return every known participant but the local one
     */
    public Collection<Participant> getDestinations()
        {
        return f_colDestinations;
        }

    /**
     * Find a participant by name.
     *
     * @param sName  the participant's name
     *
     * @return the participant, or null if there is none of that name
     */
    public Participant findParticipant(String sName)
        {
        for (Participant participant : f_colParticipants)
            {
            if (participant.getName().equals(sName))
                {
                return participant;
                }
            }
        return null;
        }

    /**
     * Find a participant by id.
     *
     * @param nId  the participant's id
     *
     * @return the participant, or null if there is none with that id
     */
    public Participant findParticipant(int nId)
        {
        for (Participant participant : f_colParticipants)
            {
            if (participant.getId() == nId)
                {
                return participant;
                }
            }
        return null;
        }

    /**
     * @return the number of known participants, local included
     */
    public int getParticipantCount()
        {
        return f_colParticipants.size();
        }

    /**
     * Find a topology by name.
     *
     * @param sName  the topology's name
     *
     * @return the topology, or null if there is none of that name
     */
    public Topology findTopology(String sName)
        {
        for (Topology topology : f_colTopologies)
            {
            if (topology.getName().equals(sName))
                {
                return topology;
                }
            }
        return null;
        }

    /**
     * @return the realized topologies
     */
    public Collection<Topology> getTopologyDefinitions()
        {
        return f_colTopologies;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The Federation realized last in this process.
     */
    private static volatile Federation s_instance;

    private final Collection<Participant> f_colParticipants;

    private final Collection<Participant> f_colDestinations;

    private final Collection<Topology> f_colTopologies;

    private final Participant f_local;
    }
