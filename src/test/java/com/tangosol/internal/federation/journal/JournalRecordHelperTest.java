/*
 * Writes a journal file of two records and runs the JournalRecordHelper tool on it in a separate
 * JVM, once under a pseudo-terminal and once with its output piped. Both runs must exit with 0 and
 * print the same load line and entries. A run with no file argument must print usage and exit with
 * a non-zero code. Output is read to its end before the process is awaited, and carriage returns
 * are stripped before the output is compared.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.io.ReadBuffer;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The journal dump tool run as a user runs it: a separate JVM in a pseudo-terminal, or with
 * its output piped.
 */
public class JournalRecordHelperTest
    {
    @Test
    public void dumpsEachEntryOfASavedJournal(@TempDir Path dir)
            throws Exception
        {
        // The file holds a count, then key and record objects in alternation.
        File file = dir.resolve("journal.bin").toFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
            {
            // The count must match the two pairs written below; the tool reports "Loaded 2 journal
            // records".
            out.writeInt(2);
            // Key(1, 10L, 100L) is printed as partition=1, partitionVersion=10, TxId=100.
            ExternalizableHelper.writeObject(out, new JournalRecord.Key(1, 10L, 100L));
            ExternalizableHelper.writeObject(out, record("Boston", "k1", "v1", false));
            ExternalizableHelper.writeObject(out, new JournalRecord.Key(2, 20L, 200L));
            // The delete record is written with NULL_BINARY and is expected to print value:null.
            ExternalizableHelper.writeObject(out, record("London", "k2", null, true));
            }

        // true runs under script, false through sh with piped output.
        for (boolean fTerminal : new boolean[] {true, false})
            {
            Result result = run(file.getPath(), fTerminal);

            assertEquals(0, result.f_nExit, result.f_sOut);
            assertTrue(result.f_sOut.contains("Loaded 2 journal records from " + file), result.f_sOut);
            assertTrue(result.f_sOut.contains("partition=1, partitionVersion=10, TxId=100"), result.f_sOut);
            // The trailing newline requires the entry to end the line; the \r a terminal adds is
            // removed in run.
            assertTrue(result.f_sOut.contains("source:Boston, delete:false, key:k1, value:v1\n"), result.f_sOut);
            assertTrue(result.f_sOut.contains("partition=2, partitionVersion=20, TxId=200"), result.f_sOut);
            assertTrue(result.f_sOut.contains("source:London, delete:true, key:k2, value:null\n"), result.f_sOut);
            }
        }

    @Test
    public void missingArgumentGivesUsage()
            throws Exception
        {
        // A null argument adds no file name to the command.
        Result result = run(null, true);

        assertNotEquals(0, result.f_nExit, result.f_sOut);
        assertTrue(result.f_sOut.contains("Usage: JournalRecordHelper [file name]"), result.f_sOut);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Build a journal record of one entry, its value decorated as the federation does.
     */
    private static JournalRecord record(String sSource, String sKey, String sValue, boolean fDelete)
        {
        JournalRecordHelper helper   = new JournalRecordHelper(sSource);
        // A delete carries NULL_BINARY instead of a serialized value.
        Binary              binValue = fDelete ? JournalRecordHelper.NULL_BINARY
                                               : ExternalizableHelper.toBinary(sValue);
        ReadBuffer          bufValue = helper.decorateBinary(binValue, sSource, fDelete, 0L);

        return helper.instantiateJournalRecord(Set.of(new JournalRecordEntry("cache",
            ExternalizableHelper.toBinary(sKey), bufValue, null, null, sSource)));
        }

    /**
     * Run the tool, in a pseudo-terminal (util-linux script) or with its output piped, and
     * return its output.
     */
    private static Result run(String sArg, boolean fTerminal)
            throws IOException, InterruptedException
        {
        // The java path and class path are quoted because either may hold spaces or quotes.
        String sCmd = quote(System.getProperty("java.home") + "/bin/java") + " -cp "
            + quote(System.getProperty("java.class.path")) + " "
            + JournalRecordHelper.class.getName() + (sArg == null ? "" : " " + quote(sArg));

        // script -qec runs the command on a pseudo-terminal, discards its typescript to /dev/null
        // and returns the command's exit code. Stderr is merged into stdout, so the usage text is
        // captured too.
        Process process = (fTerminal ? new ProcessBuilder("script", "-qec", sCmd, "/dev/null")
                                     : new ProcessBuilder("sh", "-c", sCmd))
            .redirectErrorStream(true)
            .redirectInput(new File("/dev/null"))
            .start();
        // Reading to end of stream before waitFor keeps a full pipe from blocking the tool.
        String sOut = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the tool did not end");

        // Carriage returns are removed so that terminal and piped output compare alike.
        return new Result(process.exitValue(), sOut.replace("\r", ""));
        }

    /**
     * Quote a word for the shell that runs the tool.
     */
    private static String quote(String s)
        {
        // Wraps the word in single quotes and turns each quote into '\'' so that it's becomes
        // 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
        }

    /**
     * The exit code and output of a run.
     */
    private static class Result
        {
        /**
         * Holds the exit code and the merged output of one run.
         */
        Result(int nExit, String sOut)
            {
            f_nExit = nExit;
            f_sOut  = sOut;
            }

        final int    f_nExit;
        final String f_sOut;
        }
    }
