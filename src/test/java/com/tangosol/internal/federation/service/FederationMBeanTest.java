/*
 * Starts A and B as processes and reads the Federation MBeans through A's and B's typed commands.
 * The first test checks the names A lists, the sent and received counts after one and then three
 * puts, the reset operation, and the journal count once B is paused. The second test pauses B from
 * the start with a batch size of 1 and checks that 40 records go out in 40 messages.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.Participants.Participant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MBeans over JMX: their names, figures that change as data flows from A to B, and
 * their operations.
 */
public class FederationMBeanTest
    {
    @Test
    @Timeout(90)
    public void mbeansShowFiguresAndRunOperations()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            Participant a = participants.start("A");
            Participant b = participants.start("B");

            a.command("put c k1 v1");
            b.eventually("get c k1", "v1");
            // A lists its three MBean names in this order, one per line.
            assertEquals(String.join("\n", SERVICE, DESTINATION, TOPOLOGY), a.command("mbeans"));
            b.eventually("mbeans", ORIGIN);
            // One put gives one sent record.
            a.eventually("mbean " + DESTINATION, "TotalRecordsSent = 1");

            a.command("put c k2 v2");
            a.command("put c k3 v3");
            b.eventually("get c k3", "v3");
            String sDestination = a.eventually("mbean " + DESTINATION, "TotalRecordsSent = 3");
            assertTrue(sDestination.contains("State = IDLE"), sDestination);
            b.eventually("mbean " + ORIGIN, "TotalRecordsReceived = 3");
            assertTrue(a.command("mbean " + TOPOLOGY).contains("CacheNames = [c]"));
            assertTrue(a.command("mbean " + SERVICE).contains("PendingApplyCount = 0"));

            // resetStatistics returns no value, so invoke prints "null".
            assertEquals("null", a.command("invoke " + DESTINATION + " resetStatistics"));
            assertTrue(a.command("mbean " + DESTINATION).contains("TotalRecordsSent = 0"));
            // Once B is paused, A keeps the next put in its journal, so the journal count becomes
            // 1.
            a.command("pause B");
            a.eventually("status", "B\tPAUSED");
            a.command("put c k4 v4");
            a.eventually("invoke " + SERVICE + " retrieveTotalRecordsInJournalCache", "1"::equals);
            }
        }

    @Test
    @Timeout(90)
    public void aBatchHoldsNoMoreRecordsThanTheBatchSize()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            // A's entry for B gets pause as its initial action and a batch size of 1.
            Participant a = participants.start("A", s -> s.replaceFirst("<name>B</name>",
                    "<name>B</name><initial-action>pause</initial-action><batch-size>1</batch-size>"));
            participants.start("B");

            // more records than partitions, so that some partition holds several
            for (int i = 0; i < 40; i++)
                {
                a.command("put c k" + i + " v" + i);
                }
            // B is started only after all 40 records are journaled.
            a.command("start B");
            String sDestination = a.eventually("mbean " + DESTINATION, "TotalRecordsSent = 40");
            // 40 messages for 40 records means one record per message; the newline keeps a value
            // like 400 from matching.
            assertTrue(sDestination.contains("TotalMsgSent = 40\n"), sDestination);
            }
        }

    /**
     * The service MBean name; the destination and origin names extend it.
     */
    private static final String SERVICE = "Grid:type=Federation,service=FederatedPartitionedCache";

    private static final String DESTINATION = SERVICE + ",subType=Destination,name=B";

    private static final String ORIGIN = SERVICE + ",subType=Origin,name=A";

    private static final String TOPOLOGY = "Grid:type=Federation,subType=Topology,name=active-active";
    }
