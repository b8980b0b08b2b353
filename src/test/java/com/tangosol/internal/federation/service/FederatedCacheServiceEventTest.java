package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.Participants.Participant;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.internal.Registry;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The service events: raised to the interceptors of the cache factory's registry, and
 * printed by A as B starts and stops.
 */
public class FederatedCacheServiceEventTest
    {
    @Test
    public void interceptorReachesDispatchersRegisteredBeforeAndAfter()
        {
        Registry                        registry = new Registry();
        FederatedCacheServiceDispatcher before   = new FederatedCacheServiceDispatcher(null);
        List<String>                    listSeen = new CopyOnWriteArrayList<>();

        registry.registerEventDispatcher(before);
        registry.registerEventInterceptor("test", (EventInterceptor<FederatedCacheServiceEvent>) evt ->
                listSeen.add(evt.getType() + " " + evt.getParticipantName()),
                EnumSet.of(FederatedCacheServiceEvent.Type.CONNECTING, FederatedCacheServiceEvent.Type.DISCONNECTED));
        FederatedCacheServiceDispatcher after = new FederatedCacheServiceDispatcher(null);
        registry.registerEventDispatcher(after);

        before.dispatchConnecting("B");
        after.dispatchDisconnected("C");
        after.dispatchBacklogNormal("D");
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
            a.awaitEvent("Event CONNECTING participant B");
            b.eventually("get c k1", "v1");

            b.close();
            a.awaitEvent("Event DISCONNECTED participant B");

            b = participants.start("B");
            a.command("put c k2 v2");
            a.awaitEvent("Event CONNECTING participant B");
            b.eventually("get c k2", "v2");
            }
        }
    }
