package com.tangosol.coherence.config.builder.federation;

import com.tangosol.config.ConfigurationException;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.management.Registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FederationBuilder is used to build a Federation protocol configuration which composes together
 * information about the known Participants in the Federation as well as the Topologies (direction
 * of data flow between participants) which determine other remote Participant's cache contents
 *
 */
public class FederationBuilder
    {
    /**
     * Build a new instance of a Federation configuration
     */
    public Federation realizeFederation()
        {
        // Topologies are realized first because they decide which participants are kept. A null
        // result means none were configured.
        Collection<Topology> colTopologies    = realizeTopologies();
        // When topologies exist, only the local participant and the local participant's
        // destinations are realized. With no topologies, every configured participant is realized.
        Collection<Participant> colParticipants = realizeParticipants(colTopologies);

        // The default topology is built after participants so that it spans exactly the
        // participants realized above.
        if (colTopologies == null)
            {
            // We have no Topologies defined so create one including all Participants
            colTopologies = Collections.singleton(new Topology(colParticipants));
            }

        // Exactly one participant must be local. Two local participants and no local participant
        // both end in a ConfigurationException.
        Participant local = null;
        for (Participant participant : colParticipants)
            {
            if (participant.isLocal())
                {
                if (local == null)
                    {
                    local = participant;
                    }
                else
                    {
                    // This is a configuration error caused by having 2 local Participants as
                    // a Federation requires all Participants to communicate over the network
                    // and thus there should not be two participants that share a name with the
                    // local Cluster name

                    throw new ConfigurationException(String.format("Participants %s and %s are "
                                                                    + "both local", local.getName(),
                            participant.getName()), "Configure a single local participant");
                    }
                }
            }

        if (local == null)
            {
            throw new ConfigurationException("There are no local participants configured",
                    "Configure a local participant by setting the participant name to match the "
                            + "cluster name");
            }

        // register the MBean of each topology
        Registry registry = CacheFactory.getCluster().getManagement();
        for (Topology topology : colTopologies)
            {
            if (registry != null)
                {
                registry.register(registry.ensureGlobalName("type=Federation,subType=Topology,name=" + topology.getName()), topology);
                }
            }

        return new Federation(colParticipants, colTopologies, local);
        }

    /**
     * Determine if the specified participant is a destination of the local participant, i.e.
     * shares a group in which the local participant is a sender or repeater
     *
     * @param sParticipant  The destination participant
     * @param sLocal        The local participant
     * @param colTopologies The collection of topologies
     *
     * @return True if the specified source has the specified destination
     */
    protected boolean isParticipantDestination(String sParticipant, String sLocal,
            Collection<Topology> colTopologies)
        {
        // Returns true only when a single group both lists sLocal as SENDER or REPEATER and
        // contains sParticipant. Groups where the local participant only receives never make
        // anyone a destination.
        for (Topology topology : colTopologies)
            {
            for (Topology.Group group : topology.getGroups())
                {
                if (group.getRoleParticipants().get(Topology.Role.SENDER).contains(sLocal)
                        || group.getRoleParticipants().get(Topology.Role.REPEATER).contains(sLocal))
                    {
                    if (group.getParticipants().contains(sParticipant))
                        {
                        return true;
                        }
                    }
                }
            }

        return false;
        }

    /**
     * Set the participants of the federation
     *
     * @param listBldrParticipants The participants of the Federation
     *
     * @return This Federation builder
     */
    @Injectable("participants")
    public FederationBuilder setParticipantBuilders(List<ParticipantBuilder> listBldrParticipants)
        {
        m_listBldrParticipants = listBldrParticipants;

        return this;
        }

    /**
     * @return The name of the federation
     */
    public String getName()
        {
        return m_sName;
        }

    /**
     * Set the name of the Federation
     *
     * @param sName The name of the Federation
     *
     * @return This builder
     */
    @Injectable
    public FederationBuilder setName(String sName)
        {
        m_sName = sName;

        return this;
        }

    /**
     * Set the topologies of the federation
     *
     * @param listBldrs The topologies used to determine data destinations
     *
     * @return This builder
     */
    @Injectable("topology-definitions")
    public FederationBuilder setTopologyBuilders(List<TopologyBuilder> listBldrs)
        {
        m_listBldrTopology = listBldrs;

        return this;
        }

    /**
     * Validate the builder; currently no validation is performed
     */
    public void validate()
        {
        }

    /**
     * Initialize all the Participants given the set of Topologies
     *
     * @param colTopologies The topologies from which to determine Participants
     */
    protected Collection<Participant> realizeParticipants(Collection<Topology> colTopologies)
        {
        // The local participant is the one whose name equals the cluster name.
        // ParticipantBuilder.realize applies the same test to set isLocal.
        String sLocal = CacheFactory.getCluster().getClusterName();

        // Kept in a HashSet, so the result does not keep the builders' configured order.
        Set<Participant> setParticipants = new HashSet<Participant>();
        for (ParticipantBuilder bldrParticipant : m_listBldrParticipants)
            {
            if (colTopologies == null)
                {
                // IDs come from this builder's counter in list order and are given only to
                // participants that are kept. For builders A (local), B (not a destination) and C
                // (destination), A gets 0 and C gets 1. The counter is never reset, so a second
                // realizeFederation continues the numbering.
                bldrParticipant.setId(f_idGenerator.getAndIncrement());
                setParticipants.add(bldrParticipant.realize());
                }
            else
                {
                String sParticipant = bldrParticipant.getDeps().getName();

                if (sLocal.equals(sParticipant)
                        || isParticipantDestination(sParticipant, sLocal, colTopologies))
                    {
                    bldrParticipant.setId(f_idGenerator.getAndIncrement());
                    setParticipants.add(bldrParticipant.realize());
                    }
                }
            }

        return setParticipants;
        }

    /**
     * Initialize all the Topology structures that represent permissable data flow between various
     * Participants
     */
    protected Collection<Topology> realizeTopologies()
        {
        List<TopologyBuilder> listBuilders = m_listBldrTopology;

        // A null list and an empty list both mean no topologies. realizeFederation then
        // substitutes one topology covering all participants.
        if (listBuilders == null || listBuilders.isEmpty())
            {
            return null;
            }

        // A HashSet, so topology order is not preserved.
        Collection<Topology> colTopologies = new HashSet<Topology>();
        for (TopologyBuilder builder : listBuilders)
            {
            colTopologies.add(builder.realize());
            }

        return colTopologies;
        }

    /**
     * Defaults to empty, so without injected participants realizeFederation fails for lack of a
     * local participant.
     */
    private List<ParticipantBuilder> m_listBldrParticipants = new ArrayList<ParticipantBuilder>();

    private List<TopologyBuilder> m_listBldrTopology;

    private String m_sName;

    private final AtomicInteger f_idGenerator = new AtomicInteger();
    }
