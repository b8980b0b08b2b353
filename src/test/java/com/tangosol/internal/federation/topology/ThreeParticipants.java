package com.tangosol.internal.federation.topology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Participants A, B and C of one federation, started as three processes of the start on free
 * loopback ports from temporary config files, and driven through its typed commands on the
 * federated cache "fed".
 */
public class ThreeParticipants
        implements AutoCloseable
    {
    /**
     * Write the config files and start the three participants.
     *
     * @param sTopologies  the content of {@code <topology-definitions>}; empty for none, the
     *                     default where everyone sends to everyone
     * @param asResolver   the conflict resolver class of A, B and C in turn; null or absent for none
     */
    public ThreeParticipants(String sTopologies, String... asResolver)
            throws Exception
        {
        Path   dir           = Files.createTempDirectory("federation");
        dir.toFile().deleteOnExit();
        String sParticipants = "";
        for (String sName : NAMES)
            {
            sParticipants += "<participant><name>" + sName + "</name><remote-addresses><socket-address>"
                    + "<address>127.0.0.1</address><port>" + freePort() + "</port></socket-address></remote-addresses></participant>";
            }
        try
            {
            for (int i = 0; i < NAMES.length; i++)
                {
                String sResolver = i < asResolver.length && asResolver[i] != null
                        ? "<conflict-resolver><class-name>" + asResolver[i] + "</class-name></conflict-resolver>" : "";
                Path   fileConfig = dir.resolve(NAMES[i] + ".xml");
                Files.writeString(fileConfig, "<participant-config><cluster-name>" + NAMES[i] + "</cluster-name>"
                        + "<federation-config><participants>" + sParticipants + "</participants>"
                        + (sTopologies.isEmpty() ? "" : "<topology-definitions>" + sTopologies + "</topology-definitions>")
                        + "</federation-config><caching-scheme-mapping><cache-mapping><cache-name>*</cache-name>"
                        + "<scheme-name>federated</scheme-name></cache-mapping></caching-scheme-mapping><caching-schemes>"
                        + "<federated-scheme><scheme-name>federated</scheme-name><service-name>FederatedPartitionedCache</service-name>"
                        + sResolver + "</federated-scheme></caching-schemes></participant-config>");

                f_aFileLog[i] = dir.resolve(NAMES[i] + ".log");
                fileConfig.toFile().deleteOnExit();
                f_aFileLog[i].toFile().deleteOnExit();
                f_aProcess[i] = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                        "-cp", System.getProperty("java.class.path"), "FederationStart", fileConfig.toString())
                        .redirectError(f_aFileLog[i].toFile()).start();
                f_aIn[i]      = new PrintWriter(f_aProcess[i].getOutputStream(), true);
                f_aQueue[i]   = new LinkedBlockingQueue<>();

                BufferedReader        reader = new BufferedReader(new InputStreamReader(f_aProcess[i].getInputStream()));
                BlockingQueue<String> queue  = f_aQueue[i];
                // the start also prints federation events as they come; they answer no command
                Thread thread = new Thread(() ->
                    {
                    try
                        {
                        reader.lines().filter(s -> !s.startsWith("Event ")).forEach(queue::add);
                        }
                    catch (UncheckedIOException e)
                        {
                        // the process was destroyed
                        }
                    });
                thread.setDaemon(true);
                thread.start();
                }
            for (String sName : NAMES)
                {
                assertEquals("Participant " + sName + " started", nextLine(sName), () -> log(sName));
                }
            }
        catch (Throwable t)
            {
            close();
            throw t;
            }
        }

    // ----- ThreeParticipants methods --------------------------------------

    /**
     * Run a typed command on a participant.
     *
     * @param sName     the participant, "A", "B" or "C"
     * @param sCommand  the command line
     *
     * @return the line it printed
     */
    public String command(String sName, String sCommand)
        {
        f_aIn[index(sName)].println(sCommand);
        return nextLine(sName);
        }

    /**
     * Put a value in the cache "fed" of a participant.
     *
     * @param sName   the participant
     * @param sKey    the key
     * @param sValue  the value
     */
    public void put(String sName, String sKey, String sValue)
        {
        command(sName, "put fed " + sKey + " " + sValue);
        }

    /**
     * Assert that a participant's cache "fed" holds the value, repeating the get for up to 20
     * seconds until it does.
     *
     * @param sName   the participant
     * @param sKey    the key
     * @param sValue  the expected value
     */
    public void awaitValue(String sName, String sKey, String sValue)
            throws InterruptedException
        {
        long   ldtEnd = System.currentTimeMillis() + 20000L;
        String sGot   = command(sName, "get fed " + sKey);
        while (!sGot.equals(sValue) && System.currentTimeMillis() < ldtEnd)
            {
            Thread.sleep(100L);
            sGot = command(sName, "get fed " + sKey);
            }
        assertEquals(sValue, sGot, () -> sName + " " + sKey + "\n" + log(sName));
        }

    /**
     * Assert that a participant's cache "fed" holds the value now.
     *
     * @param sName   the participant
     * @param sKey    the key
     * @param sValue  the expected value, "null" for none
     */
    public void assertValue(String sName, String sKey, String sValue)
        {
        assertEquals(sValue, command(sName, "get fed " + sKey), () -> sName + " " + sKey + "\n" + log(sName));
        }

    /**
     * Return what a participant logged so far.
     *
     * @param sName  the participant
     *
     * @return its log
     */
    public String log(String sName)
        {
        try
            {
            return Files.readString(f_aFileLog[index(sName)]);
            }
        catch (IOException e)
            {
            return e.toString();
            }
        }

    /**
     * Destroy the three processes.
     */
    @Override
    public void close()
            throws InterruptedException
        {
        for (Process process : f_aProcess)
            {
            if (process != null)
                {
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                }
            }
        }

    // ----- helpers --------------------------------------------------------

    private String nextLine(String sName)
        {
        try
            {
            String sLine = f_aQueue[index(sName)].poll(30, TimeUnit.SECONDS);
            assertNotNull(sLine, () -> "No output from " + sName + "\n" + log(sName));
            return sLine;
            }
        catch (InterruptedException e)
            {
            throw new IllegalStateException(e);
            }
        }

    private static int index(String sName)
        {
        return sName.charAt(0) - 'A';
        }

    private static int freePort()
            throws IOException
        {
        try (ServerSocket socket = new ServerSocket(0))
            {
            return socket.getLocalPort();
            }
        }

    // ----- constants and data members -------------------------------------

    /**
     * The participants' names.
     */
    public static final String[] NAMES = {"A", "B", "C"};

    /**
     * How long to wait for changes that must not arrive, once the expected ones did: an absence
     * cannot be awaited.
     */
    public static final long GRACE_MILLIS = 1000L;

    private final Process[] f_aProcess = new Process[NAMES.length];

    private final PrintWriter[] f_aIn = new PrintWriter[NAMES.length];

    @SuppressWarnings("unchecked")
    private final BlockingQueue<String>[] f_aQueue = new BlockingQueue[NAMES.length];

    private final Path[] f_aFileLog = new Path[NAMES.length];
    }
