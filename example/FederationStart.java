import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.config.builder.federation.FederationBuilder;
import com.tangosol.config.xml.XmlInjector;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.XmlHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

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
        if (asArg.length != 1)
            {
            System.err.println("Usage: FederationStart <participant config file>");
            System.exit(2);
            }

        Element xml;
        try (InputStream in = new FileInputStream(asArg[0]))
            {
            xml = XmlHelper.parse(in);
            }

        // the cluster is named like the local participant
        ((Cluster) CacheFactory.getCluster()).setClusterName(XmlInjector.getChild(xml, "cluster-name").getTextContent().trim());
        XmlInjector.inject(new FederationBuilder(), XmlInjector.getChild(xml, "federation-config")).realizeFederation();

        ExtensibleConfigurableCacheFactory eccf = new ExtensibleConfigurableCacheFactory(xml);
        eccf.startServices();
        System.out.println("Participant " + CacheFactory.getCluster().getClusterName() + " started");

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
            {
            String[] as = sLine.trim().split("\\s+");
            if (as[0].equals("quit"))
                {
                break;
                }
            try
                {
                System.out.println(execute(eccf, as));
                }
            catch (RuntimeException e)
                {
                System.out.println("Error: " + e.getMessage());
                }
            }
        eccf.shutdown();
        System.out.println("Stopped");
        System.exit(0);
        }

    /**
     * Run one typed command and return what it prints.
     */
    private static String execute(ExtensibleConfigurableCacheFactory eccf, String[] as)
        {
        switch (as[0] + " " + as.length)
            {
            case "put 4":
                return String.valueOf(cache(eccf, as).put(as[2], as[3]));
            case "get 3":
                return String.valueOf(cache(eccf, as).get(as[2]));
            case "remove 3":
                return String.valueOf(cache(eccf, as).remove(as[2]));
            case "size 2":
                return String.valueOf(cache(eccf, as).size());
            default:
                return USAGE;
            }
        }

    private static NamedCache cache(ExtensibleConfigurableCacheFactory eccf, String[] as)
        {
        return eccf.ensureCache(as[1], FederationStart.class.getClassLoader());
        }

    private static final String USAGE = "Usage: put <cache> <key> <value> | get <cache> <key> | "
            + "remove <cache> <key> | size <cache> | quit";
    }
