/*
 * Starts A, with its journal cache limited to five units, and B, then pauses B so that A journals
 * changes for it. Five journaled puts leave B paused, and a sixth puts B in ERROR with the
 * matching error description. Waiting for the journal to read zero first means these puts count
 * from an empty journal.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.Participants.Participant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The journal cache's high units: with B paused, A's journal fills, and past
 * journalcache-highunits (5) B's destination goes to ERROR.
 */
public class JournalCacheHighUnitsTest
    {
    @Test
    @Timeout(90)
    public void fullJournalPutsTheDestinationInError()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            // Only A's config gets the limit, placed right after its service name.
            Participant a = participants.start("A", s -> s.replace("</service-name>",
                    "</service-name><journalcache-highunits>5</journalcache-highunits>"));
            Participant b = participants.start("B");

            a.command("put c k0 v0");
            b.eventually("get c k0", "v0");
            a.command("pause B");
            a.eventually("status", "B\tPAUSED");
            a.eventually(JOURNAL, "0"::equals);

            for (int i = 1; i <= 5; i++)
                {
                a.command("put c k" + i + " v" + i);
                }
            // Five records reach the limit without passing it; the pause gives a state change time
            // to show.
            Thread.sleep(500L);
            assertTrue(a.command("status").contains("B\tPAUSED"));

            // The sixth record passes the limit of five.
            a.command("put c k6 v6");
            a.eventually("status", "B\tERROR");
            String sDestination = a.command("mbean " + SERVICE + ",subType=Destination,name=B");
            assertTrue(sDestination.contains("ErrorDescription = Journal Cache hits the journalcache-highunits limit."),
                    sDestination);
            }
        }

    private static final String SERVICE = "Grid:type=Federation,service=FederatedPartitionedCache";

    /**
     * Through A's command line, this invokes the operation that returns the number of records in
     * the journal cache.
     */
    private static final String JOURNAL = "invoke " + SERVICE + " retrieveTotalRecordsInJournalCache";
    }
