package com.tangosol.internal.federation.journal;

import com.tangosol.coherence.dslquery.CoherenceQuery;
import com.tangosol.internal.federation.Federation;
import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.BinaryWriteBuffer;
import com.tangosol.util.ExternalizableHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JournalRecordHelper is responsible for instantiating JournalRecords and
 * JournalRecordEntries, and minimizing the impact of the cohabitation of
 * ExternalizableHelper decorations and the regular binary content of the
 * entries.
 */
public class JournalRecordHelper
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Construct a {@code JournalRecordHelper}.
     */
    public JournalRecordHelper()
        {
        }

    /**
     * Construct a {@code JournalRecordHelper}.
     *
     * @param sLocalParticipant  the local participant name (or null when not
     *                           running in a Federation)
     */
    public JournalRecordHelper(String sLocalParticipant)
        {
        m_sLocalParticipant = sLocalParticipant;
        }


    // ----- JournalRecordHelper methods ------------------------------------

    /**
     * Create a new JournalRecord with the specified set of entries.
     *
     * @param setEntries  the entries to add to the record
     *
     * @return a JournalRecord containing the specified entries
     */
    public JournalRecord instantiateJournalRecord(Set<JournalRecordEntry> setEntries)
        {
        return new JournalRecord(setEntries);
        }

    /**
     * Create a new JournalRecordEntry from the specified BinaryEntry.
     *
     * @param binEntry  the BinaryEntry from which to instantiate the
     *                  JournalRecordEntry
     *
     * @return a JournalRecordEntry from the specified BinaryEntry
     */
    public JournalRecordEntry instantiateJournalRecordEntry(BinaryEntry binEntry)
        {
        Object[]  aoDec = extractDecorations(binEntry.getBinaryValue());
        String    sParticipant = aoDec[PARTICIPANT_NAME_INDEX] == null ?
            getLocalParticipant() : (String) aoDec[PARTICIPANT_NAME_INDEX];
        boolean   fDelete = aoDec[DELETE_INDEX] == null ?
            false : (boolean) aoDec[DELETE_INDEX];

        return (fDelete || binEntry.getBinaryValue() == null) ?
            instantiateForRemove(binEntry, sParticipant) :
            instantiateForPut(binEntry, sParticipant);
        }

    /**
     * Return true if the specified BinaryEntry holds a delete record.
     *
     * @param binEntry  the BinaryEntry from which to access the value binary
     *
     * @return true if the specified BinaryEntry holds a delete record
     */
    public boolean isMarkedForDelete(BinaryEntry binEntry)
        {
        Object[] aoDec = extractDecorations(binEntry.getBinaryValue());

        return aoDec[DELETE_INDEX] == null ? false : (boolean) aoDec[DELETE_INDEX];
        }

    /**
     * Return the name of the Federation participant that is the source
     * of the change recorded by the specified JournalRecord entry
     *
     * @param binEntry  the BinaryEntry from which to access the value binary
     *
     * @return the name of the Federation participant that is the source
     *         of the change recorded by the specified JournalRecord entry
     */
    public String getSourceParticipant(BinaryEntry binEntry)
        {
        return (String) extractDecorations(binEntry.getBinaryValue())[PARTICIPANT_NAME_INDEX];
        }

    /**
     * Return the expiry for the specified binary entry.
     *
     * @param binEntry  the BinaryEntry from which to access the value binary
     *
     * @return the expiry for the specified binary entry.
     */
    public long getBinaryEntryExpiry(BinaryEntry binEntry)
        {
        Object oExpiry = extractDecorations(binEntry.getBinaryValue())[EXPIRY_INDEX];
        return oExpiry == null ? 0L : (long) oExpiry;
        }


    // ----- helpers --------------------------------------------------------

    /**
     * Create a JournalRecordEntry for a put.
     *
     * @param binEntry         the entry
     * @param sParticipant     the source participant
     *
     * @return the JournalRecordEntry
     */
    protected JournalRecordEntry instantiateForPut(BinaryEntry binEntry, String sParticipant)
        {
        ReadBuffer bufValue = decorateBinary(binEntry.getBinaryValue(), sParticipant, false,
            binEntry.getExpiry());
        Binary binKey = binEntry.getBinaryKey();

        return new JournalRecordEntry(
            binEntry.getBackingMapContext().getCacheName(), binKey, bufValue,
            binEntry.getOriginalBinaryValue(), binEntry.getContext(), sParticipant);
        }

    /**
     * Create a JournalRecordEntry for a remove.
     *
     * @param binEntry  the entry
     * @param sParticipant the source participant
     *
     * @return the JournalRecordEntry
     */
    protected JournalRecordEntry instantiateForRemove(BinaryEntry binEntry, String sParticipant)
        {
        ReadBuffer bufValue = decorateBinary(binEntry.getBinaryValue() == null ?
            NULL_BINARY : binEntry.getBinaryValue(), sParticipant, true,
            binEntry.getExpiry());

        Binary binKey = binEntry.getBinaryKey();

        return new JournalRecordEntry(
            binEntry.getBackingMapContext().getCacheName(), binKey, bufValue,
            binEntry.getOriginalBinaryValue(), binEntry.getContext(), sParticipant);
        }


    /**
     * Return a Binary decorated with dec 0x4.
     *
     * @param binValue     the binary value
     * @param sParticipant the source participant
     * @param fDelete      true iff the record doesn't carry data for an insert
     *                     operation
     * @param nExpiry      the entry's ttl
     *
     * @return a Binary decorated with dec 0x4
     */
    protected ReadBuffer decorateBinary(Binary binValue, String sParticipant,
                                        boolean fDelete, long nExpiry)
        {
        ReadBuffer      bufRemainder = null;
        WriteBuffer     bufWriteDec = new BinaryWriteBuffer(128);
        ReadBuffer      bufReadDec = ExternalizableHelper.getDecoration(
            binValue, 0x4);

        if (bufReadDec != null)
            {
            try
                {
                // skip the known fields and keep any trailing content
                ReadBuffer.BufferInput in = bufReadDec.getBufferInput();
                ExternalizableHelper.readSafeUTF(in);
                in.readBoolean();
                in.readLong();
                int nOffset  = in.getOffset();
                int cLength = bufReadDec.length();
                if (nOffset < cLength)
                    {
                    bufRemainder = bufReadDec.getReadBuffer(nOffset,
                        cLength - nOffset);
                    }
                }
            catch (IOException e)
                {
                throw Base.ensureRuntimeException(e);
                }
            }

        WriteBuffer.BufferOutput out = bufWriteDec.getBufferOutput();
        try
            {
            ExternalizableHelper.writeSafeUTF(out, sParticipant);
            out.writeBoolean(fDelete);
            out.writeLong(nExpiry);
            if (bufRemainder != null)
                {
                out.writeBuffer(bufRemainder);
                }
            return ExternalizableHelper.decorate(binValue, 0x4,
                bufWriteDec.getReadBuffer());
            }
        catch (IOException e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    /**
     * Return the decorated binary parts.
     *
     * @param binValue  the decorated binary
     *
     * @return the decorated binary parts
     */
    protected static Object[] extractDecorations(Binary binValue)
        {
        Object[]   aoDec = new Object[3];

        if (binValue != null)
            {
            ReadBuffer bufReadDec = ExternalizableHelper.getDecoration(
                binValue, 0x4);

            if (bufReadDec != null)
                {
                try
                    {
                    ReadBuffer.BufferInput in = bufReadDec.getBufferInput();

                    aoDec[PARTICIPANT_NAME_INDEX] = ExternalizableHelper.readSafeUTF(in);
                    aoDec[DELETE_INDEX]           = in.readBoolean();
                    aoDec[EXPIRY_INDEX]           = new Long(in.readLong());
                    }
                catch (IOException e)
                    {
                    throw Base.ensureRuntimeException(e);
                    }
                }
            }
        return aoDec;
        }

    /**
     * Return the local name.
     *
     * @return the local name
     */
    public String getLocalParticipant()
        {
        if (m_sLocalParticipant == null)
            {
            m_sLocalParticipant = Federation.getInstance().getLocalParticipant().getName();
            }
        return m_sLocalParticipant;
        }


    // ----- main method --------------------------------------------------

    /**
     * Execute this program.
     *
     * @param asArg  the command-line arguments
     *
     * @throws Exception if an error occurs
     */
    public static void main(String[] asArg) throws Exception
        {
        if (asArg.length == 0)
            {
            throw new IllegalArgumentException(
                "Usage: JournalRecordHelper [file name]");
            }

        File             file       = new File(asArg[0]);
        FileInputStream  streamFile = new FileInputStream(file);
        DataInputStream  streamData = new DataInputStream(
                                         new BufferedInputStream(streamFile,
                                             32768));
        Map<JournalRecord.Key, JournalRecord> map    = new HashMap<>();
        int                                   cEntries = CoherenceQuery.restoreMap(
                                          streamData, map, Integer.MAX_VALUE,
                                          Base.getContextClassLoader());

        System.out.printf("Loaded %d journal records from %s%n", cEntries, file);

        streamData.close();
        streamFile.close();

        for (Map.Entry<JournalRecord.Key, JournalRecord> entry : map.entrySet())
            {
            System.out.printf("-----%n%s%n", entry.getKey());
            for (JournalRecordEntry entryRecord : entry.getValue().getEntrySet())
                {
                Binary binKey   = entryRecord.getBinaryKey();
                Binary binValue = entryRecord.getBinaryValue();

                Object oKey   = binKey;
                Object oValue = binValue;

                try
                    {
                    oKey   = ExternalizableHelper.fromBinary(binKey);
                    oValue = ExternalizableHelper.fromBinary(binValue);
                    }
                catch (Exception ignored) {}

                Object[] aoDec = JournalRecordHelper.extractDecorations(binValue);
                System.out.printf("source:%s, delete:%s, key:%s, value:%s%n",
                   aoDec[PARTICIPANT_NAME_INDEX], aoDec[DELETE_INDEX], oKey, oValue);
                }
            }
        }


    // ----- constants ------------------------------------------------------

    /**
     * Constant definitions for the different decoration parts.
     */
    public static final int PARTICIPANT_NAME_INDEX = 0;
    public static final int DELETE_INDEX           = 1;
    public static final int EXPIRY_INDEX           = 2;

    /**
     * The default instance.
     */
    public static final JournalRecordHelper INSTANCE = new JournalRecordHelper();


    // ----- data members ---------------------------------------------------

    /**
     * The local name.
     */
    private String m_sLocalParticipant;

    /**
     * A pre-built serialized null value.
     */
    protected static final Binary NULL_BINARY = ExternalizableHelper.toBinary(null);
    }
