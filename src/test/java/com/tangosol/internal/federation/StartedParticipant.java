package com.tangosol.internal.federation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A participant started as a process of the start, driven through its typed commands.
 */
public class StartedParticipant
        implements AutoCloseable
    {
    /**
     * Start a participant from a config file.
     *
     * @param fileConfig  the config file
     * @param asOption    options of the java command, e.g. system properties
     */
    public StartedParticipant(Path fileConfig, String... asOption)
            throws Exception
        {
        List<String> listCmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        listCmd.addAll(List.of(asOption));
        listCmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "FederationStart", fileConfig.toString()));
        ProcessBuilder bldr = new ProcessBuilder(listCmd);
        f_fileErr = Files.createTempFile("participant", ".err");
        bldr.redirectError(f_fileErr.toFile());
        f_process = bldr.start();
        f_out     = new PrintWriter(f_process.getOutputStream(), true);

        Thread thread = new Thread(() ->
            {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(f_process.getInputStream())))
                {
                for (String sLine = in.readLine(); sLine != null; sLine = in.readLine())
                    {
                    // service events are printed as they happen, between the commands' results
                    (sLine.startsWith("Event ") ? f_listEvents : f_queueLines).add(sLine);
                    }
                }
            catch (IOException e)
                {
                // the process ended
                }
            });
        thread.setDaemon(true);
        thread.start();

        String sLine = nextLine();
        if (!sLine.endsWith("started"))
            {
            throw new IllegalStateException("Participant did not start: " + sLine);
            }
        }

    /**
     * Run a typed command.
     *
     * @param sCommand  the command line
     *
     * @return the line it printed
     */
    public String command(String sCommand)
            throws InterruptedException
        {
        send(sCommand);
        return nextLine();
        }

    /**
     * Type a line.
     *
     * @param sLine  the line
     */
    protected void send(String sLine)
        {
        f_out.println(sLine);
        }

    /**
     * Repeat a get until it returns the expected value or 20 seconds pass.
     *
     * @return the last value got
     */
    public String awaitGet(String sCache, String sKey, String sExpected)
            throws InterruptedException
        {
        long   ldtEnd = System.currentTimeMillis() + 20000L;
        String sValue = command("get " + sCache + " " + sKey);
        while (!sValue.equals(sExpected) && System.currentTimeMillis() < ldtEnd)
            {
            Thread.sleep(200L);
            sValue = command("get " + sCache + " " + sKey);
            }
        return sValue;
        }

    /**
     * Quit the participant and wait for its process to end.
     */
    @Override
    public void close()
            throws InterruptedException
        {
        f_out.println("quit");
        if (!f_process.waitFor(20, TimeUnit.SECONDS))
            {
            f_process.destroyForcibly();
            }
        }

    /**
     * @return the service events the participant printed so far
     */
    public List<String> getEvents()
        {
        return f_listEvents;
        }

    /**
     * @return true if the participant's process has ended
     */
    public boolean hasEnded()
        {
        return !f_process.isAlive();
        }

    /**
     * @return what the participant logged so far
     */
    public String getLog()
            throws IOException
        {
        return Files.readString(f_fileErr);
        }

    /**
     * Write a participant's config file: a copy of example/participant-a.xml naming the cluster,
     * with the participants' ports replaced.
     *
     * @param sCluster  the local participant's name
     * @param mapPorts  the ports by participant name
     *
     * @return the config file
     */
    public static Path config(String sCluster, Map<String, Integer> mapPorts)
            throws IOException
        {
        String sXml = Files.readString(Paths.get("example", "participant-a.xml"))
                .replace("<cluster-name>A</cluster-name>", "<cluster-name>" + sCluster + "</cluster-name>")
                .replace("7701", String.valueOf(mapPorts.get("A")))
                .replace("7702", String.valueOf(mapPorts.get("B")));
        Path file = Files.createTempFile("participant-" + sCluster, ".xml");
        Files.writeString(file, sXml);
        return file;
        }

    /**
     * @return a free port on the loopback address
     */
    public static int freePort()
            throws IOException
        {
        try (ServerSocket socket = new ServerSocket(0))
            {
            return socket.getLocalPort();
            }
        }

    /**
     * @return the next line the participant printed, events aside
     */
    protected String nextLine()
            throws InterruptedException
        {
        String sLine = f_queueLines.poll(60, TimeUnit.SECONDS);
        if (sLine == null)
            {
            throw new IllegalStateException("No output from the participant");
            }
        return sLine;
        }

    private final Path f_fileErr;

    private final Process f_process;

    private final PrintWriter f_out;

    private final BlockingQueue<String> f_queueLines = new LinkedBlockingQueue<>();

    private final List<String> f_listEvents = new CopyOnWriteArrayList<>();
    }
