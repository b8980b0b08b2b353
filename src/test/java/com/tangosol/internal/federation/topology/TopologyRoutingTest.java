package com.tangosol.internal.federation.topology;

import org.junit.jupiter.api.Test;

/**
 * Each kind of topology with participants A, B and C as three processes: a put on each
 * participant is seen exactly on the participants that the topology's roles name.
 */
public class TopologyRoutingTest
    {
    @Test
    public void withoutTopologyEveryoneSendsToEveryone()
            throws Exception
        {
        assertRouting("", "ABC", "ABC", "ABC");
        }

    @Test
    public void hubSpokeHubSendsToTheSpokesOnly()
            throws Exception
        {
        assertRouting("<hub-spoke><name>hs</name><hub>A</hub><spoke>B</spoke><spoke>C</spoke></hub-spoke>",
                "ABC", "B", "C");
        }

    @Test
    public void activePassiveActivesSendToEachOtherAndThePassive()
            throws Exception
        {
        assertRouting("<active-passive><name>ap</name><groups><group><sender>A</sender><sender>B</sender>"
                + "<receiver>C</receiver></group></groups></active-passive>", "ABC", "ABC", "C");
        }

    @Test
    public void customGroupsRepeaterForwardsToItsReceivers()
            throws Exception
        {
        // A sends to B only; B repeats A's changes and sends its own to C
        assertRouting("<custom-topology><name>chain</name><groups><group><sender>A</sender><receiver>B</receiver></group>"
                + "<group><repeater>B</repeater><receiver>C</receiver></group></groups></custom-topology>", "ABC", "BC", "C");
        }

    @Test
    public void centralReplicationLeavesSendToTheHubWhichRepeatsToTheOtherLeaves()
            throws Exception
        {
        // the hub stores and repeats what arrives in upper case, so a leaf sees a leaf's change
        // as the hub repeated it, and gets none of its own changes back
        try (ThreeParticipants p = new ThreeParticipants("<central-replication><name>cr</name><hub>A</hub>"
                + "<leaf>B</leaf><leaf>C</leaf></central-replication>", "federation.example.UpperCaseResolver"))
            {
            putOnEach(p);
            for (String[] as : new String[][] {{"kA", "vA", "vA", "vA"}, {"kB", "VB", "vB", "VB"}, {"kC", "VC", "VC", "vC"}})
                {
                for (int i = 0; i < 3; i++)
                    {
                    p.awaitValue(ThreeParticipants.NAMES[i], as[0], as[i + 1]);
                    }
                }
            Thread.sleep(ThreeParticipants.GRACE_MILLIS);
            p.assertValue("B", "kB", "vB");
            p.assertValue("C", "kC", "vC");
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Start A, B and C with the topologies, put "k"+X = "v"+X on each participant X, and assert
     * that each put is seen exactly on the participants named for it.
     *
     * @param sTopologies  the content of {@code <topology-definitions>}
     * @param asSeen       for A, B and C in turn, the names of the participants that see its put
     */
    protected static void assertRouting(String sTopologies, String... asSeen)
            throws Exception
        {
        try (ThreeParticipants p = new ThreeParticipants(sTopologies))
            {
            putOnEach(p);
            for (int i = 0; i < 3; i++)
                {
                for (String sName : asSeen[i].split(""))
                    {
                    p.awaitValue(sName, "k" + ThreeParticipants.NAMES[i], "v" + ThreeParticipants.NAMES[i]);
                    }
                }

            Thread.sleep(ThreeParticipants.GRACE_MILLIS);
            for (int i = 0; i < 3; i++)
                {
                for (String sName : ThreeParticipants.NAMES)
                    {
                    if (!asSeen[i].contains(sName))
                        {
                        p.assertValue(sName, "k" + ThreeParticipants.NAMES[i], "null");
                        }
                    }
                }
            }
        }

    /**
     * Put "k"+X = "v"+X on each participant X.
     */
    protected static void putOnEach(ThreeParticipants p)
            throws InterruptedException
        {
        for (String sName : ThreeParticipants.NAMES)
            {
            p.put(sName, "k" + sName, "v" + sName);
            }
        }
    }
