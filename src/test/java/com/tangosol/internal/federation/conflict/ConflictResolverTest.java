package com.tangosol.internal.federation.conflict;

import com.tangosol.internal.federation.topology.ThreeParticipants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Conflict resolvers named in the federated scheme, with A, B and C as three processes in the
 * default topology (everyone sends to everyone): A stamps its local changes, B stores incoming
 * values in upper case, C rejects incoming changes of entries it holds.
 */
public class ConflictResolverTest
    {
    @BeforeAll
    public static void start()
            throws Exception
        {
        s_participants = new ThreeParticipants("", "federation.example.StampResolver",
                "federation.example.UpperCaseResolver", "federation.example.KeepLocalResolver");
        }

    @AfterAll
    public static void stop()
            throws Exception
        {
        s_participants.close();
        }

    @Test
    public void remoteResolverChangesTheIncomingValue()
            throws Exception
        {
        ThreeParticipants p = s_participants;
        p.put("C", "k1", "c1");
        p.awaitValue("B", "k1", "C1");
        p.awaitValue("A", "k1", "c1");

        // B's resolved value keeps C as its source, so it goes neither back to C nor on to A
        Thread.sleep(ThreeParticipants.GRACE_MILLIS);
        p.assertValue("A", "k1", "c1");
        p.assertValue("C", "k1", "c1");
        }

    @Test
    public void remoteResolverRejectsTheIncomingChange()
            throws Exception
        {
        ThreeParticipants p = s_participants;
        p.put("C", "k2", "mine");
        p.awaitValue("B", "k2", "MINE");
        p.put("B", "k2", "b2");
        p.put("B", "k3", "b3");
        p.awaitValue("A", "k2", "b2");
        p.awaitValue("A", "k3", "b3");

        // C rejects B's change of the entry it holds, and takes the new entry
        p.awaitValue("C", "k3", "b3");
        Thread.sleep(ThreeParticipants.GRACE_MILLIS);
        p.assertValue("C", "k2", "mine");
        }

    @Test
    public void localResolverChangesTheLocalPutBeforeItIsStoredAndJournaled()
            throws Exception
        {
        ThreeParticipants p = s_participants;
        p.put("A", "k4", "a1");
        p.assertValue("A", "k4", "a1@A");
        p.awaitValue("B", "k4", "A1@A");
        p.awaitValue("C", "k4", "a1@A");

        p.put("A", "k4", "a2");
        p.assertValue("A", "k4", "a2@A<a1@A");
        p.awaitValue("B", "k4", "A2@A<A1@A");
        }

    private static ThreeParticipants s_participants;
    }
