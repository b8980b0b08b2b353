package com.tangosol.internal.federation.service.destination;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.WriteBuffer;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.net.Member;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An object to contain and communicate the status of all the sender participants
 * to the receivers.
 *
 */
public class ControllerStatus
        implements ExternalizableLite, PortableObject {
    /**
     * Default constructor (necessary for the ExternalizableLite interface).
     */
    public ControllerStatus() {
    }

    // ----- API methods ------------------------------------------------------

    /**
     * Add the members in the given state for the given participant.
     *
     * @param sParticipant  the participant name
     * @param sState        the state of the participants
     * @param setMember     the members of the participant
     */
    public void addStatus(String sParticipant, String sState, Set<Member> setMember) {
        // Get the state for the participant.
        Map<String, Set<Member>> mapState = f_mapParticipant.get(sParticipant);

        // Likely to be only relevant initially.
        if (mapState == null) {
            f_mapParticipant.put(sParticipant, mapState = new HashMap<>());
        }

        // Get the members for the participant for the given state.
        Set<Member> setCurrent = mapState.get(sState);

        // Likely to be only relevant initially.
        if (setCurrent == null) {
            mapState.put(sState, setMember);
        }
        else {
            // Add any new members to the list of members for the
            // given state for the participant.
            setCurrent.addAll(setMember);
        }
    }

    /**
     * Update the status with another status provided.
     *
     * @param status  the status to append
     */
    public void mergeStatus(ControllerStatus status) {
        // For all the participants.
        for (Map.Entry<String, Map<String, Set<Member>>> thatEntry : status.f_mapParticipant.entrySet()) {
            // Obtain the participant name.
            String sParticipant = thatEntry.getKey();
            // Obtain the current state of the participant.
            Map<String, Set<Member>> mapState = f_mapParticipant.get(sParticipant);

            if (mapState == null) {
                // This is likely this is our first pass, so obtain
                // the current member status state.
                f_mapParticipant.put(sParticipant, mapState = new HashMap<>());
            }

            // For all of the states of the participant.
            for (Map.Entry<String, Set<Member>> thatEntryStatus : thatEntry.getValue().entrySet()) {
                // Obtain the state.
                String sState = thatEntryStatus.getKey();
                // Obtain the members based upon the state of the member.
                Set<Member> thatMemberSet = thatEntryStatus.getValue();
                // Obtain the current set of members for this state
                // for this participant.
                Set<Member> thisMemberSet = mapState.get(sState);

                if (thisMemberSet == null) {
                    // Likely this is our first pass, so simply
                    // obtain the current member status state.
                    mapState.put(sState, thatMemberSet);
                }
                else {
                    // Merge the 'that' status members with the 'this'
                    // status members to ensure that they are all included
                    // in the new status members.
                    thisMemberSet.addAll(thatMemberSet);
                }
            }
        }
    }

    /**
     * Return the status of a given participant.
     *
     * @param sParticipant  the participant
     *
     * @return a map keyed by state containing the fraction of members
     *         in that state
     */
    public Map<String, Float> getParticipantStatus(String sParticipant) {
        if (sParticipant == null || sParticipant.isEmpty()) {
            return getParticipantStatus();
        }
        // Get the members and their state for the given participant.
        Map<String, Set<Member>> map = f_mapParticipant.get(sParticipant);

        if (map == null) {
            throw new IllegalArgumentException();
        }

        int cMembers = 0;

        for (Set<Member> set : map.values()) {
            // Sum the number of members for the given participant.
            cMembers += set.size();
        }

        // The map of states and their overall fraction for all
        // of the members.
        Map<String, Float> mapState = new HashMap<>();

        for (Map.Entry<String, Set<Member>> entry : map.entrySet()) {
            // Calculate the fraction of members in the
            // given state for the given participant.
            mapState.put(entry.getKey(), (float) entry.getValue().size() / cMembers);
        }

        return mapState;
    }

    /**
     * Return the aggregated states of all replication participants for the
     * destination controller.
     *
     * @return a map keyed by state containing the fraction of all members
     *         in that state
     */
    public Map<String, Float> getParticipantStatus() {
        Map<String, Integer> mapAggregate = new HashMap<>();
        int cTotal = 0;

        for (Map<String, Set<Member>> map : f_mapParticipant.values()) {
            for (Map.Entry<String, Set<Member>> entry : map.entrySet()) {
                String sState     = entry.getKey();
                int    cMembers   = entry.getValue().size();
                cTotal += cMembers;

                if (mapAggregate.containsKey(entry.getKey())) {
                    cMembers += mapAggregate.get(sState);
                }
                mapAggregate.put(sState, cMembers);
            }
        }

        Map<String, Float> mapState = new HashMap<>();

        for (Map.Entry<String, Integer> entry : mapAggregate.entrySet()) {
            mapState.put(entry.getKey(), (float) entry.getValue() / cTotal);
        }

        return mapState;
    }

    // ----- ExternalizableLite interface -------------------------------------

    @Override
    public void readExternal(DataInput in)
            throws IOException {
        ExternalizableHelper.readMap(in, f_mapParticipant, null);
    }

    @Override
    public void writeExternal(DataOutput out)
            throws IOException {
        ExternalizableHelper.writeMap(out, f_mapParticipant);
    }

    // ----- PortableObject interface -----------------------------------------

    @Override
    public void readExternal(PofReader in)
            throws IOException {
        readExternal(in.readBinary(0).getBufferInput());
    }

    @Override
    public void writeExternal(PofWriter out)
            throws IOException {
        WriteBuffer buffer = new BinaryWriteBuffer(128);

        writeExternal(buffer.getBufferOutput());
        out.writeBinary(0, buffer.toBinary());
    }

    // ----- Helpers ----------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Participant\tState\tMembers\n");

        for (Map.Entry<String, Map<String, Set<Member>>> entry : f_mapParticipant.entrySet()) {

            String sParticipant = entry.getKey();

            for (Map.Entry<String, Set<Member>> entryStatus : entry.getValue().entrySet()) {
                String      sState = entryStatus.getKey();
                Set<Member> setMbr = entryStatus.getValue();

                builder.append(sParticipant).append('\t')
                        .append(sState).append('\t')
                        .append(setMbr).append('\n');
            }
        }
        return builder.toString();
    }

    // ----- data members -----------------------------------------------------

    /**
     * Each participant contributes their status.
     */
    private final Map<String, Map<String, Set<Member>>> f_mapParticipant = new HashMap<>();
}
