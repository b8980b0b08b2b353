/*
 * Checks the federated service events. The first test registers an interceptor in a Registry
 * between two dispatchers and dispatches directly. The other tests start A and B as processes and
 * wait for the event lines A or B prints when B connects and disconnects, or when backlogs pass
 * their marks.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.Participants.Participant;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.internal.Registry;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The service events: raised to the interceptors of the cache factory's registry, and
 * printed by A as B starts and stops, or as the message bus' backlogs grow and clear.
 */
public class FederatedCacheServiceEventTest
    {
    @Test
    public void interceptorReachesDispatchersRegisteredBeforeAndAfter()
        {
        Registry                        registry = new Registry();
        // Both dispatchers are built with null and are driven only through their dispatch methods.
        FederatedCacheServiceDispatcher before   = new FederatedCacheServiceDispatcher(null);
        List<String>                    listSeen = new CopyOnWriteArrayList<>();

        registry.registerEventDispatcher(before);
        // The interceptor is registered after the first dispatcher and before the second, so it
        // must reach dispatchers registered on either side of it.
        registry.registerEventInterceptor("test", (EventInterceptor<FederatedCacheServiceEvent>) evt ->
                listSeen.add(evt.getType() + " " + evt.getParticipantName()),
                EnumSet.of(FederatedCacheServiceEvent.Type.CONNECTING, FederatedCacheServiceEvent.Type.DISCONNECTED));
        FederatedCacheServiceDispatcher after = new FederatedCacheServiceDispatcher(null);
        registry.registerEventDispatcher(after);

        before.dispatchConnecting("B");
        after.dispatchDisconnected("C");
        after.dispatchBacklogNormal("D");
        // The list order follows the dispatch order.
        assertEquals(List.of("CONNECTING B", "DISCONNECTED C"), listSeen);
        }

    @Test
    @Timeout(120)
    public void eventsShowBStartingAndStopping()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            Participant a = participants.start("A");
            Participant b = participants.start("B");

            a.command("put c k1 v1");
            // The first put makes A connect to B, so the CONNECTING event follows it.
            a.awaitEvent("Event CONNECTING participant B");
            b.eventually("get c k1", "v1");

            // Stopping B's process must make A print DISCONNECTED.
            b.close();
            a.awaitEvent("Event DISCONNECTED participant B");

            // B restarts with the same setup, and a new put makes A connect again.
            b = participants.start("B");
            a.command("put c k2 v2");
            a.awaitEvent("Event CONNECTING participant B");
            b.eventually("get c k2", "v2");
            }
        }

    @Test
    @Timeout(180)
    public void backlogEventsAsBCatchesUp()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            // low marks: A's queue to B, and B's messages not yet applied
            Participant a = participants.start("A", UnaryOperator.identity(),
                    "-Dgrid.bus.backlog.high=2", "-Dgrid.bus.backlog.low=0");
            // The 300 puts happen before B starts, so A has a large amount to send when B
            // connects.
            for (int i = 0; i < 300; i++)
                {
                a.command("put c k" + i + " v" + i);
                }
            // B's local mark of 2 makes B raise its own excessive-backlog event while applying.
            Participant b = participants.start("B", UnaryOperator.identity(), "-Dgrid.bus.backlog.local=2");

            b.awaitEvent("Event BACKLOG_EXCESSIVE participant B");
            a.awaitEvent("Event BACKLOG_EXCESSIVE participant B");
            a.awaitEvent("Event BACKLOG_NORMAL participant B");
            // The size check confirms all 300 entries arrived; the get checks the last one.
            b.eventually("size c", "300");
            assertEquals("v299", b.command("get c k299"));
            // The status check passes once it no longer contains BACKLOG_EXCESSIVE.
            a.eventually("status", s -> !s.contains("BACKLOG_EXCESSIVE"));
            }
        }
    }
