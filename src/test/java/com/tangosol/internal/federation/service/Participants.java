package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.StartedParticipant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Runs the participants A and B of the start (FederationStart) as processes on free loopback
 * ports and drives them through their typed commands. Each is started from a copy of
 * example/participant-a.xml or participant-b.xml with the ports replaced, which a test may edit.
 * Closing ends every process started.
 */
public class Participants
        implements AutoCloseable
    {
    /**
     * Pick two free loopback ports, for A and B.
     */
    public Participants()
            throws IOException
        {
        InetAddress addr = InetAddress.getLoopbackAddress();
        try (ServerSocket socketA = new ServerSocket(0, 1, addr); ServerSocket socketB = new ServerSocket(0, 1, addr))
            {
            f_nPortA = socketA.getLocalPort();
            f_nPortB = socketB.getLocalPort();
            }
        }

    /**
     * Start a participant from its example config and wait until it has started.
     *
     * @param sName  "A" or "B"
     *
     * @return the participant
     */
    public Participant start(String sName)
            throws Exception
        {
        return start(sName, UnaryOperator.identity());
        }

    /**
     * Start a participant from its example config, edited, and wait until it has started.
     *
     * @param sName     "A" or "B"
     * @param fnEdit    edits the config text (with the ports already replaced)
     * @param asOption  options of the java command, e.g. system properties
     *
     * @return the participant
     */
    public Participant start(String sName, UnaryOperator<String> fnEdit, String... asOption)
            throws Exception
        {
        String sXml = Files.readString(Paths.get("example", "participant-" + sName.toLowerCase() + ".xml"))
                .replace("7701", String.valueOf(f_nPortA))
                .replace("7702", String.valueOf(f_nPortB));
        Path fileConfig = Files.createTempFile("participant-" + sName, ".xml");
        Files.writeString(fileConfig, fnEdit.apply(sXml));

        Participant participant = new Participant(fileConfig, asOption);
        f_listParticipants.add(participant);
        return participant;
        }

    /**
     * End every participant started.
     */
    @Override
    public void close()
        {
        f_listParticipants.forEach(Participant::close);
        }

    // ----- inner class: Participant ---------------------------------------

    /**
     * A participant's process.
     */
    public class Participant
            extends StartedParticipant
        {
        /**
         * Start the process of the start with the config file.
         */
        Participant(Path fileConfig, String... asOption)
                throws Exception
            {
            super(fileConfig, asOption);
            f_fileConfig = fileConfig;
            }

        /**
         * Run a typed command.
         *
         * @param sCommand  the command line
         *
         * @return the lines it printed
         */
        @Override
        public String command(String sCommand)
                throws InterruptedException
            {
            send(sCommand);
            send(""); // its usage line ends the result

            StringBuilder sb = new StringBuilder();
            for (String sLine = nextLine(); !sLine.startsWith("Usage:"); sLine = nextLine())
                {
                sb.append(sb.length() == 0 ? "" : "\n").append(sLine);
                }
            return sb.toString();
            }

        /**
         * Repeat a command until what it prints contains the text, for up to 20 seconds.
         *
         * @return what it printed last
         */
        public String eventually(String sCommand, String sText)
                throws InterruptedException
            {
            return eventually(sCommand, s -> s.contains(sText));
            }

        /**
         * Repeat a command until what it prints passes the test, for up to 20 seconds.
         *
         * @return what it printed last
         */
        public String eventually(String sCommand, Predicate<String> predicate)
                throws InterruptedException
            {
            long ldtEnd = System.currentTimeMillis() + 20000L;
            for (String sResult = command(sCommand); ; sResult = command(sCommand))
                {
                if (predicate.test(sResult))
                    {
                    return sResult;
                    }
                if (System.currentTimeMillis() > ldtEnd)
                    {
                    throw new AssertionError("'" + sCommand + "' still prints " + sResult + getLogs());
                    }
                Thread.sleep(200L);
                }
            }

        /**
         * Wait up to 30 seconds for a printed event, after the one awaited last, that
         * contains the text.
         */
        public void awaitEvent(String sText)
                throws InterruptedException
            {
            long ldtEnd = System.currentTimeMillis() + 30000L;
            while (System.currentTimeMillis() < ldtEnd)
                {
                for (int i = m_iEvent; i < getEvents().size(); i++)
                    {
                    if (getEvents().get(i).contains(sText))
                        {
                        m_iEvent = i + 1;
                        return;
                        }
                    }
                Thread.sleep(100L);
                }
            throw new AssertionError("No event " + sText + " in " + getEvents() + getLogs());
            }

        /**
         * Quit the participant; end its process if it does not end within 10 seconds.
         */
        @Override
        public void close()
            {
            try
                {
                super.close();
                Files.deleteIfExists(f_fileConfig);
                }
            catch (InterruptedException | IOException e)
                {
                Thread.currentThread().interrupt();
                }
            }

        private final Path f_fileConfig;

        private int m_iEvent;
        }

    /**
     * Return the end of what each participant logged, to explain a failure.
     */
    String getLogs()
        {
        StringBuilder sb = new StringBuilder();
        for (Participant participant : f_listParticipants)
            {
            try
                {
                String sLog = participant.getLog();
                sb.append("\n--- log of ").append(participant.f_fileConfig.getFileName()).append(":\n")
                  .append(sLog.substring(Math.max(0, sLog.length() - 4000)));
                }
            catch (IOException e)
                {
                // deleted once the participant is closed
                }
            }
        return sb.toString();
        }

    // ----- data members ---------------------------------------------------

    private final int f_nPortA;

    private final int f_nPortB;

    private final List<Participant> f_listParticipants = new ArrayList<>();
    }
