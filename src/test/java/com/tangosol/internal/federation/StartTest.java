/*
 * Starts one participant, A, with no B running, and checks what each typed command prints. The
 * changes made are three puts and one remove, so the journal count read through the Federation
 * MBean is 4. Closing sends quit and waits for the process to end.
 */
package com.tangosol.internal.federation;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One participant started alone from its config file, driven through the typed commands.
 */
public class StartTest
    {
    @Test
    public void cacheCommandsWorkAndEachChangeIsJournaledForTheOtherParticipant()
            throws Exception
        {
        StartedParticipant a = new StartedParticipant(StartedParticipant.config("A",
                Map.of("A", StartedParticipant.freePort(), "B", StartedParticipant.freePort())));
        try
            {
            // A put prints the previous value, and "null" for a new key.
            assertEquals("null", a.command("put fed k1 v1"));
            assertEquals("null", a.command("put fed k2 v2"));
            assertEquals("v1", a.command("put fed k1 v1b"));
            assertEquals("v1b", a.command("get fed k1"));
            assertEquals("v2", a.command("remove fed k2"));
            assertEquals("null", a.command("get fed k2"));
            // The size is 1 because k2 was removed and only k1 is left.
            assertEquals("1", a.command("size fed"));
            // A put without a key and a value prints a usage line instead of a result.
            assertTrue(a.command("put fed").startsWith("Usage:"));

            // B is not running: the four changes stay in the journal
            assertEquals("4", a.command("invoke Grid:type=Federation,service=FederatedPartitionedCache "
                    + "retrieveTotalRecordsInJournalCache"));
            }
        finally
            {
            // close sends quit and waits up to 20 seconds, then kills the process, so hasEnded
            // holds afterwards.
            a.close();
            }
        assertTrue(a.hasEnded());
        }
    }
