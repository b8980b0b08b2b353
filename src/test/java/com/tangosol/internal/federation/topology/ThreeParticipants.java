package com.tangosol.internal.federation.topology;

import com.tangosol.internal.federation.StartedParticipant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
                    + "<address>127.0.0.1</address><port>" + StartedParticipant.freePort() + "</port></socket-address></remote-addresses></participant>";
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

                fileConfig.toFile().deleteOnExit();
                f_aParticipant[i] = new StartedParticipant(fileConfig);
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
            throws InterruptedException
        {
        return f_aParticipant[index(sName)].command(sCommand);
        }

    /**
     * Put a value in the cache "fed" of a participant.
     *
     * @param sName   the participant
     * @param sKey    the key
     * @param sValue  the value
     */
    public void put(String sName, String sKey, String sValue)
            throws InterruptedException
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
        assertEquals(sValue, f_aParticipant[index(sName)].awaitGet("fed", sKey, sValue),
                () -> sName + " " + sKey + "\n" + log(sName));
        }

    /**
     * Assert that a participant's cache "fed" holds the value now.
     *
     * @param sName   the participant
     * @param sKey    the key
     * @param sValue  the expected value, "null" for none
     */
    public void assertValue(String sName, String sKey, String sValue)
            throws InterruptedException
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
            return f_aParticipant[index(sName)].getLog();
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
        for (StartedParticipant participant : f_aParticipant)
            {
            if (participant != null)
                {
                participant.close();
                }
            }
        }

    // ----- helpers --------------------------------------------------------

    private static int index(String sName)
        {
        return sName.charAt(0) - 'A';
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

    private final StartedParticipant[] f_aParticipant = new StartedParticipant[NAMES.length];
    }
