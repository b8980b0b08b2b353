/*
 * Builds participants and optional topologies through their builders, realizes a Federation, and
 * checks which participants become destinations, how ids are assigned and which topology type
 * results. The cluster is named "A" once before any test, so "A" is the local participant in every
 * realization. The helper federation gives each participant name its own builder, and names
 * collects destination names into a sorted set so they can be compared with Set.of. assertIds
 * checks that ids run from 0 to count-1, that looking up by id and by name yields the same
 * participant, and that the id equal to the count finds nothing.
 */
package com.tangosol.coherence.config.builder.federation;

import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.config.builder.AddressProviderBuilder;
import com.tangosol.config.ConfigurationException;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.topology.Topology;
import com.tangosol.net.CacheFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The federation configuration job: participants and topologies realized through the builders.
 * The local participant is the one named like the cluster, "A".
 */
public class FederationBuilderTest
    {
    /**
     * Must run before any realization, because the local participant is the one whose name equals
     * the cluster name.
     */
    @BeforeAll
    public static void nameCluster()
        {
        ((Cluster) CacheFactory.getCluster()).setClusterName("A");
        }

    @Test
    public void noTopologyGivesTheDefaultWhereEveryoneSends()
        {
        // A null topology builder leaves the topology builders unset, so the default topology is
        // used.
        Federation federation = federation(null, "A", "B", "C");

        // The Federation constructor records itself as the instance, so the one realized last is
        // returned here.
        assertSame(federation, Federation.getInstance());
        assertEquals("A", federation.getLocalParticipant().getName());
        // Destinations are every participant except the local one.
        assertEquals(Set.of("B", "C"), names(federation));
        assertEquals(3, federation.getParticipantCount());
        assertIds(federation);

        Topology topology = federation.findTopology(Topology.DEFAULT_TOPOLOGY_NAME);
        assertEquals("MULTI_MASTER", topology.getTopologyType());
        // In the default multi-master topology, all three participants hold the SENDER role.
        assertEquals(Set.of("A", "B", "C"), topology.getRoleParticipants().get("SENDER"));
        assertEquals(1, federation.getTopologyDefinitions().size());
        }

    @Test
    public void hubSpokeHubSendsToSpokesOnly()
        {
        TopologyBuilder.HubSpokeBuilder bldr = new TopologyBuilder.HubSpokeBuilder();
        bldr.setName("hs");
        bldr.setHub("A");
        bldr.setSpoke("B");
        bldr.setSpoke("C");
        Federation federation = federation(new TopologyBuilder().setBuiltinTopology(bldr), "A", "B", "C", "D");

        assertEquals(Set.of("B", "C"), names(federation));
        // D appears in no topology, so it is not kept as a participant.
        assertNull(federation.findParticipant("D"));
        assertIds(federation);
        assertEquals("HUB_SPOKE", federation.findTopology("hs").getTopologyType());
        }

    @Test
    public void centralReplicationLeafSendsToHubOnly()
        {
        TopologyBuilder.CentralReplicationBuilder bldr = new TopologyBuilder.CentralReplicationBuilder();
        bldr.setName("cr");
        bldr.setHub("H");
        bldr.setLeaf("A");
        bldr.setLeaf("B");
        Federation federation = federation(new TopologyBuilder().setBuiltinTopology(bldr), "A", "B", "H");

        // A is a leaf and sends only to hub H; B, the other leaf, is not a destination.
        assertEquals(Set.of("H"), names(federation));
        // Only A and H are counted.
        assertEquals(2, federation.getParticipantCount());
        assertIds(federation);
        }

    @Test
    public void activePassiveAndCustomGroupsFollowTheRoles()
        {
        TopologyBuilder.GroupBuilder group = new TopologyBuilder.GroupBuilder();
        group.setSender("B");
        group.setReceiver("A");
        TopologyBuilder.ActivePassiveTopologyBuilder bldrPassive = new TopologyBuilder.ActivePassiveTopologyBuilder();
        bldrPassive.setName("ap");
        bldrPassive.setGroupBuilders(List.of(group));

        // A is passive here: it has no destination
        Federation federation = federation(new TopologyBuilder().setBuiltinTopology(bldrPassive), "A", "B");
        // As a receiver in this group, A has no destination.
        assertEquals(Set.of(), names(federation));
        assertEquals("ACTIVE_PASSIVE", federation.findTopology("ap").getTopologyType());

        TopologyBuilder.GroupBuilder groupRepeat = new TopologyBuilder.GroupBuilder();
        groupRepeat.setRepeater("A");
        groupRepeat.setReceiver("C");
        TopologyBuilder.CustomTopologyBuilder bldrCustom = new TopologyBuilder.CustomTopologyBuilder();
        bldrCustom.setName("custom");
        bldrCustom.setGroupBuilders(List.of(groupRepeat));

        federation = federation(new TopologyBuilder().setBuiltinTopology(bldrCustom), "A", "B", "C");
        // As a repeater, A sends to receiver C; B is outside the group and is not a destination.
        assertEquals(Set.of("C"), names(federation));
        assertEquals("CUSTOM", federation.findTopology("custom").getTopologyType());
        assertIds(federation);
        }

    @Test
    public void exactlyOneLocalParticipantIsRequired()
        {
        // Both having no participant named "A" and having two participants named "A" must fail.
        assertThrows(ConfigurationException.class, () -> federation(null, "B", "C"));
        assertThrows(ConfigurationException.class, () -> federation(null, "A", "A"));
        }

    // ----- helpers --------------------------------------------------------

    private static Federation federation(TopologyBuilder bldrTopology, String... asParticipant)
        {
        List<ParticipantBuilder> list = new ArrayList<>();
        for (String sName : asParticipant)
            {
            ParticipantBuilder bldr = new ParticipantBuilder();
            bldr.setName(sName);
            // Every participant gets the same loopback address, since these tests check only
            // names, roles and ids.
            bldr.setRemoteAddressProviderBuilder(new AddressProviderBuilder().addAddress("127.0.0.1", 7574));
            list.add(bldr);
            }
        FederationBuilder bldr = new FederationBuilder().setParticipantBuilders(list);
        if (bldrTopology != null)
            {
            // Topology builders are set only when one is given, which leaves the default case to
            // the builder.
            bldr.setTopologyBuilders(Arrays.asList(bldrTopology));
            }
        return bldr.realizeFederation();
        }

    private static Set<String> names(Federation federation)
        {
        // A TreeSet keeps the names sorted and unique, and set equality still holds against
        // Set.of.
        Set<String> set = new TreeSet<>();
        for (Participant participant : federation.getDestinations())
            {
            set.add(participant.getName());
            }
        return set;
        }

    /**
     * The ids are 0 to count-1 and find the participant that has them.
     */
    private static void assertIds(Federation federation)
        {
        for (int nId = 0; nId < federation.getParticipantCount(); nId++)
            {
            assertEquals(nId, federation.findParticipant(nId).getId());
            // Looking a participant up by name must return the very same object as looking it up
            // by id.
            assertSame(federation.findParticipant(nId), federation.findParticipant(federation.findParticipant(nId).getName()));
            }
        // The id one past the last one must find nothing.
        assertTrue(federation.findParticipant(federation.getParticipantCount()) == null);
        }
    }
