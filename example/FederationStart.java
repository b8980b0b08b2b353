/*
 * Starts one federated participant from the XML config file named on the command line, then runs
 * typed commands from standard input until "quit" or end of input. main parses the file once and
 * uses the parsed XML three ways: it names the cluster, it realizes the federation from the
 * "federation-config" child, and it builds the cache factory. The cluster name is set before the
 * federation is realized because realizing picks the local participant by that name and throws
 * when no participant matches. After the services start, each input line is split into tokens and
 * passed to execute, which keys its dispatch on the command word and the token count. The cache
 * and service helpers resolve a command's target through the one factory that main created.
 */
import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.partitionedCache.FederatedCache;
import com.tangosol.coherence.config.builder.federation.FederationBuilder;
import com.tangosol.config.xml.XmlInjector;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.internal.federation.service.FederatedCacheServiceEvent;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.management.Registry;
import com.tangosol.run.xml.XmlHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.EnumSet;
import java.util.stream.Collectors;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.w3c.dom.Element;

/**
 * Starts one participant from its config file, the host's part and no more, then serves typed
 * commands from standard input, one per line.
 */
public class FederationStart
    {
    public static void main(String[] asArg)
            throws Exception
        {
        // Exactly one argument is accepted; any other count prints the usage and exits with status
        // 2.
        if (asArg.length != 1)
            {
            System.err.println("Usage: FederationStart <participant config file>");
            System.exit(2);
            }

        Element xml;
        // Try-with-resources closes the file once parsing ends, and a parse failure propagates out
        // of main before anything has started.
        try (InputStream in = new FileInputStream(asArg[0]))
            {
            xml = XmlHelper.parse(in);
            }

        // the cluster is named like the local participant
        ((Cluster) CacheFactory.getCluster()).setClusterName(XmlInjector.getChild(xml, "cluster-name").getTextContent().trim());
        // This runs after the cluster is named and before the cache factory exists, so the
        // federation is in place before any service starts.
        XmlInjector.inject(new FederationBuilder(), XmlInjector.getChild(xml, "federation-config")).realizeFederation();

        // The same parsed document serves as the cache configuration for the factory.
        ExtensibleConfigurableCacheFactory eccf = new ExtensibleConfigurableCacheFactory(xml);
        // The interceptor is registered before startServices, so it is already in place when the
        // services run, and it covers every FederatedCacheServiceEvent type.
        eccf.getInterceptorRegistry().registerEventInterceptor("FederationStart",
                (EventInterceptor<FederatedCacheServiceEvent>) evt -> System.out.println(
                        "Event " + evt.getType() + " participant " + evt.getParticipantName()),
                EnumSet.allOf(FederatedCacheServiceEvent.Type.class));
        eccf.startServices();
        System.out.println("Participant " + CacheFactory.getCluster().getClusterName() + " started");

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        // End of input (readLine returns null) ends the loop the same way "quit" does.
        for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
            {
            // trim removes leading blanks, so no empty first token appears; an empty line still
            // yields one empty token, which matches no case and prints the usage.
            String[] as = sLine.trim().split("\\s+");
            // Only the first token is checked, so "quit now" also stops the loop.
            if (as[0].equals("quit"))
                {
                break;
                }
            try
                {
                // A failing command prints an error, and the loop goes on to the next line.
                System.out.println(execute(eccf, as));
                }
            catch (Exception e)
                {
                // Runtime exceptions show only their message, while checked ones such as a
                // malformed ObjectName print their toString, which includes the class name.
                System.out.println("Error: " + (e instanceof RuntimeException ? e.getMessage() : e));
                }
            }
        // System.exit follows shutdown so the process ends even if other threads are still
        // running.
        eccf.shutdown();
        System.out.println("Stopped");
        System.exit(0);
        }

    /**
     * Run one typed command and return what it prints.
     */
    private static String execute(ExtensibleConfigurableCacheFactory eccf, String[] as)
            throws Exception
        {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The key joins the word and the token count, so a wrong argument count falls through to
        // usage; for example, "get c" becomes "get 2" and prints USAGE.
        switch (as[0] + " " + as.length)
            {
            case "put 4":
                // put returns the previous value, and String.valueOf turns "no previous value"
                // into the text "null".
                return String.valueOf(cache(eccf, as).put(as[2], as[3]));
            case "get 3":
                return String.valueOf(cache(eccf, as).get(as[2]));
            case "remove 3":
                return String.valueOf(cache(eccf, as).remove(as[2]));
            case "size 2":
                return String.valueOf(cache(eccf, as).size());
            case "start 1": case "stop 1": case "pause 1": case "fail 1":
            // The uppercased word names the action, for example "pause" becomes PAUSE.
            case "start 2": case "stop 2": case "pause 2": case "fail 2":
                // no participant means all of them
                service(eccf).updateParticipantState(as.length == 1 ? "" : as[1],
                        new StateChangeCommand(StateChangeCommand.Action.valueOf(as[0].toUpperCase())));
                return "OK";
            case "status 1":
                // The controller status text is trimmed before it is printed.
                return String.valueOf(service(eccf).retrieveControllerStatus()).trim();
            case "mbeans 1":
                // Lists every MBean name in the Registry domain, sorted and one per line; an empty
                // result prints an empty line.
                return server.queryNames(new ObjectName(Registry.DOMAIN + ":*"), null).stream()
                        .map(ObjectName::toString).sorted().collect(Collectors.joining("\n"));
            case "mbean 2":
                {
                ObjectName    name = new ObjectName(as[1]);
                StringBuilder sb   = new StringBuilder();
                // Each attribute is read separately, so one failing read aborts the whole command
                // into the error output.
                for (MBeanAttributeInfo info : server.getMBeanInfo(name).getAttributes())
                    {
                    sb.append('\n').append(info.getName()).append(" = ").append(server.getAttribute(name, info.getName()));
                    }
                // Drops the leading newline: "\nA = 1" becomes "A = 1", and Math.min keeps an
                // empty builder from failing.
                return sb.substring(Math.min(1, sb.length()));
                }
            case "invoke 3":
                // Only operations that take no arguments can be invoked.
                return String.valueOf(server.invoke(new ObjectName(as[1]), as[2], new Object[0], new String[0]));
            default:
                return USAGE;
            }
        }

    /**
     * as[1] is the cache name; the cache is ensured with this class's loader.
     */
    private static NamedCache cache(ExtensibleConfigurableCacheFactory eccf, String[] as)
        {
        return eccf.ensureCache(as[1], FederationStart.class.getClassLoader());
        }

    private static FederatedCache service(ExtensibleConfigurableCacheFactory eccf)
        {
        // Takes the factory's first service and casts it; with no service, or a non-federated
        // first service, the runtime exception lands in main's error output.
        return (FederatedCache) eccf.getServices().iterator().next();
        }

    /**
     * Printed for any command whose word or token count matches no case.
     */
    private static final String USAGE = "Usage: put <cache> <key> <value> | get <cache> <key> | "
            + "remove <cache> <key> | size <cache> | start|stop|pause|fail [<participant>] | status | "
            + "mbeans | mbean <name> | invoke <name> <operation> | quit";
    }
