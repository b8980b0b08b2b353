package com.tangosol.internal.federation.topology;

import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.util.Base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Is the main topology object.  It can build arbitrary topologies based on groups
 * and roles within those groups.
 */
public class Topology
        implements TopologyMBean
    {
    /**
     * Constructor
     *
     * @param sTopologyName The name for the topology.
     * @param type          The topology type.
     * @param lsGroups      A {@link List} of {@link Group} containing information in the topology
     */
    public Topology(String sTopologyName, Type type, List<Group> lsGroups)
        {
        m_sTopologyName = sTopologyName;
        m_type          = type;
        m_listGroups    = lsGroups;
        }

    /**
     * Constructor for the default topology.
     *
     * @param colParticipants  A {@link Collection} of {@link Participant}
     */
    public Topology(Collection<Participant> colParticipants)
        {
        m_sTopologyName = DEFAULT_TOPOLOGY_NAME;
        m_type          = Type.MULTI_MASTER;
        m_listGroups    = new ArrayList<>();

        Group group = new Group();
        m_listGroups.add(group);

        for (Participant participant : colParticipants)
            {
            group.addParticipant(Role.SENDER, participant.getName());
            }
        }

    /**
     * Return the topology name
     *
     * @return the topology name
     */
    public String getName()
        {
        return m_sTopologyName;
        }

    /**
     * Return the {@link List} of {@link Group}.
     *
     * @return the {@link List} of {@link Group}.
     */
    public List<Group> getGroups()
        {
        return m_listGroups;
        }

    /**
     * Verify that the topology actually describes a valid topology.
     *
     * @return this {@link Topology}
     */
    public Topology validate()
        {
        return this;
        }

    // ----- TopologyMBean interface ----------------------------------------

    @Override
    public Map<String, Set<String>> getRoleParticipants()
        {
        Map<String, Set<String>> mapRoleParticipants = new HashMap<>();

        for (Group grp : getGroups())
            {
            Map<Role, Set<String>> mapRoles = grp.getRoleParticipants();
            for (Map.Entry<Role, Set<String>> entry : mapRoles.entrySet())
                {
                Set<String> setParticipants = mapRoleParticipants.get(entry.getKey().name());
                if (setParticipants == null)
                    {
                    setParticipants = new HashSet<String>();
                    mapRoleParticipants.put(entry.getKey().name(), setParticipants);
                    }

                setParticipants.addAll(entry.getValue());
                }
            }

        return Collections.unmodifiableMap(mapRoleParticipants);
        }

    @Override
    public String getTopologyType()
        {
        return m_type.name();
        }

    @Override
    public Collection<String> getCacheNames()
        {
        return m_setCacheNames;
        }

    // ----- inner class: Group ---------------------------------------------

    /**
     * Group defines participants within a group of participants all holding
     * roles within the topology.
     */
    public static class Group
        {
        /**
         * Constructor
         */
        public Group()
            {
            for (Role role : Role.values())
                {
                f_mapRoleParticipant.put(role, new CopyOnWriteArraySet<String>());
                }
            }

        /**
         * Add a participant to this {@link Group} for a specified role.
         *
         * @param role          The {@link Role}
         * @param sParticipant  The participant name.
         */
        public void addParticipant(Role role, String sParticipant)
            {
            f_mapRoleParticipant.get(role).add(sParticipant);
            }

        /**
         * Return an unmodifiable {@link Map} of the role and participants.
         *
         * @return an unmodifiable {@link Map} of {@link Role} and {@link Set<String>} participants.
         */
        public Map<Role, Set<String>> getRoleParticipants()
            {
            return Collections.unmodifiableMap(f_mapRoleParticipant);
            }

        /**
         * Return a {@link Set} of participant names contained in this group.
         *
         * @return a {@link Set} of participant names contained in this group
         */
        public Set<String> getParticipants()
            {
            Set<String> set = new HashSet<>();
            for (Set<String> setParticipant : f_mapRoleParticipant.values())
                {
                set.addAll(setParticipant);
                }
            return Collections.unmodifiableSet(set);
            }

        @Override
        public int hashCode()
            {
            return f_mapRoleParticipant.hashCode();
            }

        @Override
        public boolean equals(Object o)
            {
            if (o instanceof Group)
                {
                Group that = (Group) o;
                return Base.equals(this.f_mapRoleParticipant, that.f_mapRoleParticipant);
                }
            return false;
            }

        // ----- data members ---------------------------------------------

        /**
         * Map of {@link Role} to {@link Set<String>} of participants for this {@link Group}.
         */
        private final ConcurrentMap<Role, Set<String>> f_mapRoleParticipant = new ConcurrentHashMap<>();
        }

    // ----- Type enum ------------------------------------------------------

    /**
     * Enum for type of topology.
     */
    public static enum Type
        {
        ACTIVE_PASSIVE,
        CUSTOM,
        HUB_SPOKE,
        CENTRAL_REPLICATION,
        MULTI_MASTER
        }

    // ----- Role enum ------------------------------------------------------

    /**
     * Enum for type of Role.
     */
    public static enum Role
        {
        RECEIVER,
        SENDER,
        REPEATER
        }

    // ----- constants ------------------------------------------------------

    /**
     * Default topology name constant.
     */
    public static final String DEFAULT_TOPOLOGY_NAME = "Default-Topology";

    // ----- data members ---------------------------------------------------

    /**
     * Topology Name
     */
    private String m_sTopologyName;

    /**
     * {@link List} of all {@link Group} in this {@link Topology}.
     */
    private List<Group> m_listGroups;

    /**
     * Names of the caches using this topology.
     */
    private Set<String> m_setCacheNames = new HashSet<>();

    /**
     * The {@link Type} of this {@link Topology}.
     */
    private Type m_type = Type.MULTI_MASTER;

    }
