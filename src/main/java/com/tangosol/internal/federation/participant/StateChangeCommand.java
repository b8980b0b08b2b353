package com.tangosol.internal.federation.participant;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.pof.PofReader;
import com.tangosol.io.pof.PofWriter;
import com.tangosol.io.pof.PortableObject;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * State change command for federation participants.
 */
public class StateChangeCommand
        implements ExternalizableLite, PortableObject
    {
    /**
     * Default constructor required for serialization.
     */
    public StateChangeCommand()
        {
        }

    /**
     * Constructor.
     *
     * @param action  the state change action
     */
    public StateChangeCommand(Action action)
        {
        m_action = action;
        }

    /**
     * @param sReason The reason for the state change.
     *
     * @return this instance for chaining
     */
    public StateChangeCommand setReason(String sReason)
        {
        m_sReason = sReason;
        return this;
        }

    /**
     * @return The reason for the state change
     */
    public String getReason()
        {
        return m_sReason;
        }

    /**
     * @return the {@link Action}
     */
    public Action getAction()
        {
        return m_action;
        }


    // ----- PortableObject interface ---------------------------------------

    @Override
    public void readExternal(PofReader in) throws IOException
        {
        String sCmd = in.readString(0);
        m_action = Action.valueOf(sCmd);
        m_sReason = in.readString(1);
        }

    @Override
    public void writeExternal(PofWriter out) throws IOException
        {
        out.writeString(0, m_action.name());
        out.writeString(1, m_sReason);
        }


    // ----- ExternalizableLite interface -----------------------------------

    @Override
    public void readExternal(DataInput in) throws IOException
        {
        String sCmd = ExternalizableHelper.readSafeUTF(in);
        m_action = Action.valueOf(sCmd);
        m_sReason = ExternalizableHelper.readSafeUTF(in);
        }

    @Override
    public void writeExternal(DataOutput out) throws IOException
        {
        ExternalizableHelper.writeSafeUTF(out, m_action.name());
        ExternalizableHelper.writeSafeUTF(out, m_sReason);
        }


    // ----- inner enum: Action ---------------------------------------------

    /**
     * The state change action.
     */
    public enum Action
        {
        /** Start sending. */
        START,
        /** Stop sending. */
        STOP,
        /** Pause sending. */
        PAUSE,
        /** Fail. */
        FAIL
        }


    // ----- data members ---------------------------------------------------

    /**
     * The reason for the state change.
     */
    protected String m_sReason;

    /**
     * The state change action.
     */
    protected Action m_action;
    }
