/*
 * Runs A and B as separate processes on free loopback ports. The first test checks that puts,
 * updates and removes on A reach B, that a change on B reaches A, and that a put on A while B is
 * stopped reaches B once B restarts from the same file. The second test points A at a peer named C
 * and checks that A logs the mismatch and C gets nothing.
 */
package com.tangosol.internal.federation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two participants as two processes of the start, replicating over loopback.
 */
public class ReplicationTest
    {
    @Test
    public void changesReachTheOtherParticipantBothWaysAndAfterARestart()
            throws Exception
        {
        // Both configs get both ports, so each process knows where A and B listen.
        Map<String, Integer> mapPorts = Map.of("A", StartedParticipant.freePort(), "B", StartedParticipant.freePort());
        // Held outside the try blocks so B restarts below with the same file and ports.
        Path fileB = StartedParticipant.config("B", mapPorts);
        try (StartedParticipant a = new StartedParticipant(StartedParticipant.config("A", mapPorts)))
            {
            try (StartedParticipant b = new StartedParticipant(fileB))
                {
                a.command("put fed k1 v1");
                a.command("put fed k2 v2");
                // awaitGet retries every 200 ms for up to 20 seconds and returns the last value,
                // so a timeout shows up as a mismatch here.
                assertEquals("v1", b.awaitGet("fed", "k1", "v1"));
                assertEquals("v2", b.awaitGet("fed", "k2", "v2"));

                a.command("put fed k1 v1b");
                a.command("remove fed k2");
                assertEquals("v1b", b.awaitGet("fed", "k1", "v1b"));
                // After the remove, the get command prints "null" for the absent key.
                assertEquals("null", b.awaitGet("fed", "k2", "null"));

                b.command("put fed k3 fromB");
                assertEquals("fromB", a.awaitGet("fed", "k3", "fromB"));
                }

            // The inner try has closed B, so this put can only reach B through the restart that
            // follows.
            a.command("put fed k4 whileDown");
            try (StartedParticipant b = new StartedParticipant(fileB))
                {
                assertEquals("whileDown", b.awaitGet("fed", "k4", "whileDown"));
                }
            }
        }

    @Test
    public void aPeerNamedOtherThanTheConfiguredParticipantIsRefused()
            throws Exception
        {
        Map<String, Integer> mapPorts = Map.of("A", StartedParticipant.freePort(), "B", StartedParticipant.freePort());

        // C listens where A expects B
        Path fileC = Files.createTempFile("participant-C", ".xml");
        // The C config uses the same ports; only the participant name and sender B are renamed to
        // C.
        Files.writeString(fileC, Files.readString(StartedParticipant.config("C", mapPorts))
                .replace("<name>B</name>", "<name>C</name>").replace("<sender>B</sender>", "<sender>C</sender>"));

        try (StartedParticipant a = new StartedParticipant(StartedParticipant.config("A", mapPorts));
             StartedParticipant c = new StartedParticipant(fileC))
            {
            a.command("put fed k1 v1");
            long ldtEnd = System.currentTimeMillis() + 20000L;
            // Polls A's log every 200 ms for up to 20 seconds; the assertion below passes the
            // whole log as its message.
            while (!a.getLog().contains("responded with Cluster name of 'C'") && System.currentTimeMillis() < ldtEnd)
                {
                Thread.sleep(200L);
                }
            assertTrue(a.getLog().contains("Participant configured with name 'B' responded with Cluster name of 'C'"), a.getLog());
            assertEquals("null", c.command("get fed k1"));
            }
        }
    }
