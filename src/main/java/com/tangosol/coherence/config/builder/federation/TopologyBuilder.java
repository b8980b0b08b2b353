package com.tangosol.coherence.config.builder.federation;

import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.internal.federation.topology.Topology.Group;
import com.tangosol.internal.federation.topology.Topology.Role;
import com.tangosol.internal.federation.topology.Topology.Type;
import com.tangosol.util.Base;

import java.util.ArrayList;
import java.util.List;

/**
 * TopologyBuilder is a base class to use to construct a Federation Topology which determines the
 * direction of data between Participants
 *
 */
public class TopologyBuilder
    {
    /**
     * The builder responsible for constructing Participant destinations for this Topology
     */
    private GroupListBuilder m_bldrGroupList;

    // ---- TopologyBuilder methods ---------------------------------------

    /**
     * Construct a Federation Topology based on the defined configuration
     */
    public Topology realize()
        {
        // Fails when no GroupListBuilder was set, before any group is built.
        validate();

        GroupListBuilder bldr = m_bldrGroupList;

        // Name and type both come from the inner builder. The name falls back to
        // "Default-Topology" when none is set.
        return new Topology(bldr.getName(), bldr.getType(), bldr.realize());
        }

    /**
     * Set the builder responsible for constructing the Topology definition
     *
     * @param bldr The builder responsible for constructing the Topology definition
     */
    public TopologyBuilder setBuiltinTopology(GroupListBuilder bldr)
        {
        m_bldrGroupList = bldr;
        return this;
        }

    /**
     * Ensure that the Topology is properly configured
     */
    public TopologyBuilder validate()
        {
        Base.checkNotNull(m_bldrGroupList, "Topology internal builder");
        return this;
        }

    // ---- inner interface: GroupListBuilder -----------------------------------

    public static interface GroupListBuilder
        {
        /**
         * Construct and return the Topology definition
         */
        List<Group> realize();

        /**
         * Determine the name of the Topology associated with this builder
         */
        String getName();

        /**
         * Determine the type of Topology represented by this builder
         */
        Topology.Type getType();
        }

    // ---- inner class: BaseInternalBuilder ----------------------------------- 

    /**
     * Common base builder class used to define built-in Topologies
     */
    public static abstract class BaseInternalBuilder
            implements GroupListBuilder
        {
        /**
         * Construct the Topology definitions represented by this builder
         */
        public List<Group> realize()
            {
            // A new list is returned on each call, but it holds the same Group instances that each
            // GroupBuilder keeps.
            List<Group> listGroups = new ArrayList<Group>();
            for (GroupBuilder bldr : m_listGroupBuilders)
                {
                listGroups.add(bldr.realize());
                }

            return listGroups;
            }

        /**
         * Set the set of configured groups
         *
         * @param listBuilders The defined groups
         */
        @Injectable("groups")
        public void setGroupBuilders(List<GroupBuilder> listBuilders)
            {
            // Appends to any groups already present rather than replacing them, so repeated
            // injection accumulates groups.
            m_listGroupBuilders.addAll(listBuilders);
            }

        /**
         * Add a group to the set of configured groups
         *
         * @param bldr The new group
         */
        public void addGroupBuilder(GroupBuilder bldr)
            {
            m_listGroupBuilders.add(bldr);
            }

        /**
         * @return The name of this topology
         */
        public String getName()
            {
            return m_sName;
            }

        /**
         * Set the name of this topology
         *
         * @param sName The name of this topology
         */
        @Injectable
        public void setName(String sName)
            {
            m_sName = sName;
            }

        /**
         * Determine the type of Topology represented by this builder
         */
        public abstract Type getType();

        // ---- data members ----------------------------------------------------

        /**
         * The nodes defined in the Topology definition
         */
        protected List<GroupBuilder> m_listGroupBuilders = new ArrayList<GroupBuilder>();

        /**
         * The name of the Topology
         */
        private String m_sName = "Default-Topology";
        }

    // ---- inner class: CustomTopologyBuilder ----------------------------------- 

    /**
     * Builder class used to define custom Topologies
     */
    public static class CustomTopologyBuilder
            extends BaseInternalBuilder
        {
        /**
         * The type of this Topology
         */
        public Type getType()
            {
            return Type.CUSTOM;
            }
        }

    // ---- inner class: ActivePassiveTopologyBuilder ----------------------------------- 

    /**
     * Builder class used to define active-passive Topologies
     */
    public static class ActivePassiveTopologyBuilder
            extends BaseInternalBuilder
        {
        /**
         * The type of this Topology
         */
        public Type getType()
            {
            return Type.ACTIVE_PASSIVE;
            }
        }

    // ---- inner class: StarTopologyBuilder ----------------------------------- 

    /**
     * Builder class used to define a star topology (i.e, Hub-Spoke and Central-Replication) where
     * a central participant is connected to several leaf nodes
     */
    public static abstract class StarTopologyBuilder
            extends BaseInternalBuilder
        {
        /**
         * Construct a set of complete node groups which define the Topology
         */
        public List<Group> realize()
            {
            // Runs first so a hub and at least one leaf are known before groups are generated.
            validate();

            String           sHub       = m_sHub;
            // Explicitly configured groups come first, followed by one hub-plus-leaf group per
            // leaf. With hub H, leaves A and B, and one explicit group, the result has 3 groups:
            // the explicit one, {H, A} and {H, B}.
            List<Group> listGroups = super.realize();
            for (String sLeaf : m_listLeafs)
                {
                // Leaf groups are created afresh on every call, unlike the explicit groups, which
                // are reused.
                Group group = new Group();

                group.addParticipant(getHubRole(), sHub);
                group.addParticipant(getLeafRole(), sLeaf);
                listGroups.add(group);
                }

            return listGroups;
            }

        /**
         * Set the name of the hub participant
         *
         * @param sParticipantName The name of the hub
         */
        @Injectable
        public void setHub(String sParticipantName)
            {
            m_sHub = sParticipantName;
            }

        /**
         * Add a new leaf to the star Topology
         *
         * @param sParticipantName The leaf to add
         */
        protected void addLeaf(String sParticipantName)
            {
            // Duplicates are not removed, so a leaf added twice produces two identical groups.
            m_listLeafs.add(sParticipantName);
            }

        /**
         * Determine the Participant role for the hub in this Topology
         */
        protected abstract Role getHubRole();

        /**
         * Determine the Participant role for the leaf nodes in this Topology
         */
        protected abstract Role getLeafRole();

        /**
         * Validate the star Topology builder
         */
        protected abstract void validate();

        // ---- data members ----------------------------------------------------

        /**
         * The hub of the Topology
         */
        protected String m_sHub;

        /**
         * The set of leaf nodes in the Topology
         */
        protected List<String> m_listLeafs = new ArrayList<String>();
        }

    // ---- inner class: CentralReplicationBuilder ----------------------------------- 

    /**
     * Builder class used to define a central-replication Topology. With a central-replication
     * Topology the hub receives data from all spokes and repeats the changes to all other
     * spokes.
     */
    public static class CentralReplicationBuilder
            extends StarTopologyBuilder
        {
        /**
         * Add a leaf node to the Topology
         *
         * @param sParticipantName The name of the new Participant
         */
        @Injectable
        public void setLeaf(String sParticipantName)
            {
            addLeaf(sParticipantName);
            }

        /**
         * The type of the Topology
         */
        public Type getType()
            {
            return Type.CENTRAL_REPLICATION;
            }

        /**
         * The hub of the Central-Replication is a Repeater which receives data and re-sends to
         * destinations
         */
        protected Role getHubRole()
            {
            // FederationBuilder treats a REPEATER like a SENDER when finding destinations. The hub
            // therefore reaches every leaf, while each SENDER leaf reaches the hub.
            return Role.REPEATER;
            }

        /**
         * The spokes of the Central-Replication are senders which send data to the Hub
         */
        protected Role getLeafRole()
            {
            return Role.SENDER;
            }

        /**
         * Validate the builder construction configuration
         */
        protected void validate()
            {
            Base.checkNotEmpty(m_sHub,
                    "A Central-Replication hub must be specified");
            // An empty leaf list is mapped to null so that the check fails. Only the first leaf's
            // name is examined.
            Base.checkNotEmpty(m_listLeafs.isEmpty() ? null : m_listLeafs.get(0),
                    "At least 1 Central-Replication leaf must be specified");
            }
        }

    // ---- inner class: HubSpokeBuilder ----------------------------------- 

    /**
     * Builder class used to define a hub-spoke Topology. With a hub-spoke Topology the hub
     * messages are broadcast from the hub to the spokes
     */
    public static class HubSpokeBuilder
            extends StarTopologyBuilder
        {
        /**
         * Add a spoke Participant to the Topology
         *
         * @param sParticipantName The name of the spoke
         */
        @Injectable
        public void setSpoke(String sParticipantName)
            {
            addLeaf(sParticipantName);
            }

        /**
         * The type of the Topology
         */
        public Type getType()
            {
            return Type.HUB_SPOKE;
            }

        /**
         * The hub in a hub-spoke Topology is the sender of messages
         */
        protected Role getHubRole()
            {
            // With the hub as SENDER and spokes as RECEIVER, only a local hub sees the spokes as
            // destinations. A local spoke sees no destinations.
            return Role.SENDER;
            }

        /**
         * The spoke in a hub-spoke Topology is the receiver of messages
         */
        protected Role getLeafRole()
            {
            return Role.RECEIVER;
            }

        /**
         * Validate the hub-spoke builder
         */
        protected void validate()
            {
            Base.checkNotEmpty(m_sHub, "Hub-Spoke hub must be specified");
            // An empty spoke list is mapped to null so that the check fails. Only the first
            // spoke's name is examined.
            Base.checkNotEmpty(m_listLeafs.isEmpty() ? null : m_listLeafs.get(0),
                    "At least 1 Hub-Spoke spoke must be specified");
            }
        }

    // ---- inner class: GroupBuilder -------------------------------------------------

    /**
     * GroupBuilder is responsible for constructing destinations for Participants
     */
    public static class GroupBuilder
        {
        /**
         * Construct and return the group associated with this builder
         */
        public Group realize()
            {
            // Returns the same Group on every call, not a copy. Nodes added after realize appear
            // in topologies already built.
            return m_group;
            }

        /**
         * Set the configuration of a receiver Participant
         *
         * @param sParticipantName The name of the destination Participant
         */
        @Injectable("receiver")
        public void setReceiver(String sParticipantName)
            {
            addNode(sParticipantName, Role.RECEIVER);
            }

        /**
         * Set the configuration of a repeater Participant which accepts data as a receiver
         * and sends changes to other Participants
         *
         * @param sParticipantName The name of the repeater
         */
        @Injectable("repeater")
        public void setRepeater(String sParticipantName)
            {
            addNode(sParticipantName, Role.REPEATER);
            }

        /**
         * Set the configuration of a sender Participant which sends data to other Participants
         *
         * @param sParticipantName The name of the sender
         */
        @Injectable("sender")
        public void setSender(String sParticipantName)
            {
            addNode(sParticipantName, Role.SENDER);
            }

        /**
         * Add a new node to the group under construction
         *
         * @param sParticipantName The name of the Participant
         * @param role             The Topology role
         */
        protected void addNode(String sParticipantName, Role role)
            {
            // Each role setter adds to the one Group this builder holds, so repeated setters
            // accumulate participants.
            m_group.addParticipant(role, sParticipantName);
            }

        // ---- data members ----------------------------------------------------

        /**
         * The group under construction by this builder
         */
        protected Topology.Group m_group = new Group();
        }
    }
