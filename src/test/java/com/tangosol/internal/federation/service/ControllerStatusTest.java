package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.service.Participants.Participant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The controller status, typed on A: the state of its destination B, once A has sent to B.
 */
public class ControllerStatusTest
    {
    @Test
    @Timeout(90)
    public void statusShowsTheDestinationState()
            throws Exception
        {
        try (Participants participants = new Participants())
            {
            Participant a = participants.start("A");
            Participant b = participants.start("B");

            // no destination controller before the first change
            assertEquals(HEADER, a.command("status"));

            a.command("put c k1 v1");
            b.eventually("get c k1", "v1");
            String sStatus = a.eventually("status", "B\tIDLE");
            assertTrue(sStatus.startsWith(HEADER + "\nB\tIDLE\t[Member(Id=1"), sStatus);

            a.command("pause B");
            a.eventually("status", "B\tPAUSED");
            }
        }

    private static final String HEADER = "Participant\tState\tMembers";
    }
