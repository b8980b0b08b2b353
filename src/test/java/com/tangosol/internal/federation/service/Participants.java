package com.tangosol.internal.federation.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
            throws IOException
        {
        return start(sName, UnaryOperator.identity());
        }

    /**
     * Start a participant from its example config, edited, and wait until it has started.
     *
     * @param sName   "A" or "B"
     * @param fnEdit  edits the config text (with the ports already replaced)
     *
     * @return the participant
     */
    public Participant start(String sName, UnaryOperator<String> fnEdit)
            throws IOException
        {
        String sXml = Files.readString(Paths.get("example", "participant-" + sName.toLowerCase() + ".xml"))
                .replace("7701", String.valueOf(f_nPortA))
                .replace("7702", String.valueOf(f_nPortB));
        Path fileConfig = Files.createTempFile("participant-" + sName, ".xml");
        Files.writeString(fileConfig, fnEdit.apply(sXml));

        Participant participant = new Participant(fileConfig);
        f_listParticipants.add(participant);
        String sLine = participant.next();
        if (!sLine.equals("Participant " + sName + " started"))
            {
            throw new AssertionError("Participant " + sName + " did not start: " + sLine + getLogs());
            }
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
            implements AutoCloseable
        {
        /**
         * Start the process of the start with the config file.
         */
        Participant(Path fileConfig)
                throws IOException
            {
            f_fileConfig = fileConfig;
            f_fileLog    = Files.createTempFile("participant", ".log");
            f_process    = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "FederationStart", fileConfig.toString())
                    .redirectError(f_fileLog.toFile()).start();
            f_out        = new PrintWriter(f_process.getOutputStream(), true);

            Thread thread = new Thread(() ->
                {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(f_process.getInputStream())))
                    {
                    // service events are printed as they happen, between the commands' results
                    in.lines().forEach(s -> (s.startsWith("Event ") ? f_listEvents : f_queueLines).add(s));
                    }
                catch (IOException | UncheckedIOException e)
                    {
                    // the process ended
                    }
                });
            thread.setDaemon(true);
            thread.start();
            }

        /**
         * Run a typed command.
         *
         * @param sCommand  the command line
         *
         * @return the lines it printed
         */
        public String command(String sCommand)
            {
            f_out.println(sCommand);
            f_out.println(); // its usage line ends the result

            StringBuilder sb = new StringBuilder();
            for (String sLine = next(); !sLine.startsWith("Usage:"); sLine = next())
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
                for (int i = m_iEvent; i < f_listEvents.size(); i++)
                    {
                    if (f_listEvents.get(i).contains(sText))
                        {
                        m_iEvent = i + 1;
                        return;
                        }
                    }
                Thread.sleep(100L);
                }
            throw new AssertionError("No event " + sText + " in " + f_listEvents + getLogs());
            }

        /**
         * Quit the participant; end its process if it does not end within 10 seconds.
         */
        @Override
        public void close()
            {
            f_out.println("quit");
            try
                {
                if (!f_process.waitFor(10, TimeUnit.SECONDS))
                    {
                    f_process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                    }
                Files.deleteIfExists(f_fileConfig);
                Files.deleteIfExists(f_fileLog);
                }
            catch (InterruptedException | IOException e)
                {
                f_process.destroyForcibly();
                }
            }

        /**
         * Return the next line printed that is not an event, waiting up to 30 seconds.
         */
        String next()
            {
            try
                {
                for (int i = 0; i < 300; i++)
                    {
                    String sLine = f_queueLines.poll(100, TimeUnit.MILLISECONDS);
                    if (sLine != null)
                        {
                        return sLine;
                        }
                    if (!f_process.isAlive() && f_queueLines.isEmpty())
                        {
                        break;
                        }
                    }
                }
            catch (InterruptedException e)
                {
                Thread.currentThread().interrupt();
                }
            throw new AssertionError("No output from the participant" + getLogs());
            }

        private final Path f_fileConfig;

        private final Path f_fileLog;

        private final Process f_process;

        private final PrintWriter f_out;

        private final BlockingQueue<String> f_queueLines = new LinkedBlockingQueue<>();

        private final List<String> f_listEvents = new CopyOnWriteArrayList<>();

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
                String sLog = Files.readString(participant.f_fileLog);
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
