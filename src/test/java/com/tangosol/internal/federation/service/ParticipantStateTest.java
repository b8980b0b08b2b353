package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.Participants.Participant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The participant state commands, typed on A about its destination B: B starts paused
 * (its initial action in A's config), then start, pause, stop and fail.
 */
public class ParticipantStateTest
    {
    @Test
    @Timeout(120)
    public void stateCommandsDriveTheDestination()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            Participant a = participants.start("A", s -> s.replaceFirst("<name>B</name>",
                    "<name>B</name><initial-action>pause</initial-action>"));
            Participant b = participants.start("B");

            // paused from the start: journaled, not sent
            a.command("put c k1 v1");
            a.eventually("status", "B\tPAUSED");
            assertUnsent(a, b, "k1");

            a.command("start B");
            b.eventually("get c k1", "v1");

            // a state command takes effect a moment later
            assertEquals("OK", a.command("pause B"));
            a.eventually("status", "B\tPAUSED");
            a.command("put c k2 v2");
            assertUnsent(a, b, "k2");
            a.command("start B");
            b.eventually("get c k2", "v2");

            // stopped: no journal for B, so a start goes on from the newest changes
            a.command("stop B");
            a.eventually("status", "B\tSTOPPED");
            a.command("put c k3 v3");
            a.eventually(JOURNAL, "0"::equals);
            a.command("start B");
            a.eventually("status", s -> !s.contains("STOPPED"));
            a.command("put c k4 v4");
            b.eventually("get c k4", "v4");
            assertEquals("null", b.command("get c k3"));

            a.command("fail B");
            a.eventually("status", "B\tERROR");

            assertEquals("Error: Participant A not found", a.command("start A"));
            }
        }

    /**
     * Assert that A journals the change of the key but B does not get it.
     */
    private static void assertUnsent(Participant a, Participant b, String sKey)
            throws InterruptedException
        {
        assertNotEquals("0", a.command(JOURNAL));
        Thread.sleep(1500L);
        assertFalse(b.command("get c " + sKey).startsWith("v"));
        }

    private static final String JOURNAL = "invoke Grid:type=Federation,service=FederatedPartitionedCache "
            + "retrieveTotalRecordsInJournalCache";
    }
