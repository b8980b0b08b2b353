package com.tangosol.coherence.component.net;

import com.tangosol.coherence.Component;
import com.tangosol.coherence.component.Net;
import com.tangosol.coherence.component.application.console.Coherence;
import com.tangosol.net.AddressProvider;
import com.tangosol.net.CompositeAddressProvider;
import com.tangosol.net.ConfigurableAddressProvider;
import com.tangosol.net.ConfigurableQuorumPolicy;
import com.tangosol.net.InetAddressHelper;
import com.tangosol.net.SocketProviderFactory;
import com.tangosol.run.xml.SimpleElement;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.run.xml.XmlSerializable;
import com.tangosol.util.Base;
import com.tangosol.util.Filter;
import com.tangosol.util.ListMap;
import com.tangosol.util.LiteMap;
import com.tangosol.util.SafeLinkedList;
import com.tangosol.util.WrapperException;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.SocketOptions;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

/**
* ClusterConfig represents the configuration of a Cluster.
*/
public class ClusterConfig
        extends    Net
        implements XmlSerializable
    {
    // ---- Constants ----

    public static final int MEMBER_IDENTITY_LIMIT = 32;

    /**
    * Shutdown hook option: force.
    */
    public static final int SHUTDOWN_FORCE = 1;

    /**
    * Shutdown hook option: graceful.
    */
    public static final int SHUTDOWN_GRACEFUL = 2;

    /**
    * Shutdown hook option: none.
    */
    public static final int SHUTDOWN_NONE = 0;

    // ---- Fields ----

    /**
    * Authorized host Filter.
    */
    private Filter m_filterAuthorizedHost;

    /**
    * List of authorized host specifications [long(from)/long(to)]+.
    */
    private List m_listAuthorizedHost;

    /**
    * Quorum policy for cluster actions.
    */
    private ConfigurableQuorumPolicy m_policyClusterAction;

    /**
    * Cluster Timeout in milliseconds (for this Node to join).
    */
    private int m_cClusterAnnounceTimeout;

    /**
    * Heartbeat interval in milliseconds.
    */
    private int m_cClusterHeartbeatDelay;

    /**
    * Time Variance in milliseconds (for cluster requests).
    */
    private int m_cClusterTimestampMaxVariance;

    /**
    * The Coherence edition.
    */
    private int m_nEdition;

    /**
    * The Coherence edition name.
    */
    private transient String m_sEdition;

    /**
    * FilterConfig Map. Global private repository.
    */
    private Map m_mapFilterConfig;

    /**
    * Filter List.
    */
    private List m_listFilter;

    /**
    * Filter Map: name=Filter. Global private repository.
    */
    private Map m_mapFilter;

    /**
    * Multicast group listener Interface (local NIC).
    */
    private InetAddress m_addrGroupInterface;

    /**
    * String version (display purposes only).
    */
    private transient String m_sGroupInterface;

    /**
    * Multicast group address.
    */
    private InetAddress m_addrGroup;

    /**
    * String version (display purposes only).
    */
    private transient String m_sGroup;

    /**
    * Multicast group listener UDP port.
    */
    private int m_nGroupPort;

    /**
    * Multicast group listener UDP packet TTL (hops).
    */
    private int m_cGroupTimeToLive;

    /**
    * Multicast input buffer size for this JVM (UDP packets).
    */
    private int m_cGroupBuffer;

    /**
    * Multicast group receiver thread priority.
    */
    private int m_nGroupPriority;

    /**
    * The license mode.
    */
    private int m_nMode;

    /**
    * String version.
    */
    private transient String m_sMode;

    /**
    * Corresponds to the packet-publisher "enabled" element.
    */
    private boolean m_fTcmpEnabled;

    /**
    * Specifies whether the configuration is read-only.
    */
    private boolean m_fReadOnly;

    /**
    * The address of this Node (null=any).
    */
    private InetAddress m_addrLocal;

    /**
    * String version (display purposes only).
    */
    private transient String m_sLocal;

    /**
    * The explicit machine id (16-bit), or zero if not specified.
    */
    private int m_nMachineId;

    /**
    * Socket configuration.
    */
    private SocketProviderFactory m_factorySocket;

    /**
    * The XML used to load the socket factory configuration.
    */
    private XmlElement m_xmlSocket;

    /**
    * Flag specifying if the local port will remain fixed, or if it can be
    * incremented if it's already in use.
    */
    private boolean m_fLocalPortAuto;

    /**
    * The port for this Node.
    */
    private int m_nLocalPort;

    /**
    * Tcmp DatagramSocket Option.
    */
    private SocketOptions m_optsTcmpDatagramSocket;

    /**
    * Well-known addresses.
    */
    private Set m_setWKA;

    /**
    * Unicast packet buffer size (negative for a packet count).
    */
    private int m_cLocalBuffer;

    /**
    * DatagramListener receiver thread priority.
    */
    private int m_nLocalPriority;

    /**
    * Packet Speaker volume threshold in packets.
    */
    private int m_cPublisherVolumeMin;

    /**
    * Packet Speaker thread priority.
    */
    private int m_nSpeakerPriority;

    /**
    * The maximum length of a Packet.
    */
    private int m_cbPacketMaxLength;

    /**
    * The preferred length of a Packet.
    */
    private int m_cbPacketPreferredLength;

    /**
    * The TCP listen backlog for the TCP ring listener.
    */
    private int m_cTcpBacklog;

    /**
    * Flow control setting.
    */
    private boolean m_fFlowControl;

    /**
    * MessageAllocator configuration.
    */
    private int m_cMessageSegment;

    /**
    * MessageAllocator configuration.
    */
    private int m_cMessageSegmentCapacity;

    /**
    * MessageAllocator configuration.
    */
    private int m_cbMessageMinBuffer;

    /**
    * MessageAllocator configuration.
    */
    private int m_cMessageGrowthFactor;

    /**
    * Packet Publisher resend interval.
    */
    private int m_cResendMillis;

    /**
    * Packet Publisher resend timeout.
    */
    private int m_cResendTimeout;

    /**
    * Packet Publisher traffic-jam threshold (in packets).
    */
    private int m_cPublisherClogThreshold;

    /**
    * Packet Publisher traffic-jam pause in milliseconds.
    */
    private int m_cPublisherClogDelay;

    /**
    * Lost packet threshold for pause detection.
    */
    private int m_cLostPacket;

    /**
    * Maximum number of outstanding packets.
    */
    private int m_cPacketPublisherPacketMax;

    /**
    * Minimum number of outstanding packets.
    */
    private int m_cPacketPublisherPacketMin;

    /**
    * The maximum packet bundling deferral time in nanoseconds.
    */
    private long m_cPacketDeferralNanos;

    /**
    * The packet bundling aggression factor.
    */
    private double m_dflAggression;

    /**
    * Multicast threshold percentage.
    */
    private int m_nPublisherGroupThreshold;

    /**
    * Packet Publisher ack delay in milliseconds.
    */
    private int m_cPublisherAckDelay;

    /**
    * Packet Publisher nack delay in milliseconds.
    */
    private int m_cPublisherNackDelay;

    /**
    * Packet Publisher packet buffer size (negative for a packet count).
    */
    private int m_cPublisherBuffer;

    /**
    * Packet Publisher packet pool size.
    */
    private int m_cbPublisherPacketAllocator;

    /**
    * Packet Publisher thread priority.
    */
    private int m_nPublisherPriority;

    /**
    * Packet Receiver packet pool size.
    */
    private int m_cbReceiverPacketAllocator;

    /**
    * Packet Receiver thread priority.
    */
    private int m_nReceiverPriority;

    /**
    * Flags indicating whether or not this Receiver should initiate NackPacket
    * requests.
    */
    private boolean m_fReceiverNackEnabled;

    /**
    * The reliable transport name.
    */
    private transient String m_sTransport;

    /**
    * Member configuration and identity.
    */
    private transient ClusterConfig$MemberConfig m_configMember;

    /**
    * The IP monitor timeout in milliseconds.
    */
    private long m_cIpMonitorTimeoutMillis;

    /**
    * The number of attempts at the IP monitor.
    */
    private int m_cIpMonitorAttempts;

    /**
    * Priority of the IpMonitor thread.
    */
    private int m_nIpMonitorPriority;

    /**
    * Priority of the TcpRing listener thread.
    */
    private int m_nTcpRingPriority;

    /**
    * Specifies whether the TCP Ring Listener is enabled.
    */
    private boolean m_fTcpRingEnabled;

    /**
    * TcpRing ServerSocket options.
    */
    private SocketOptions m_optsTcpRingServerSocket;

    /**
    * The service-failure-policy XML of the service guardian.
    */
    private XmlElement m_xmlServiceFailurePolicy;

    /**
    * Service name to Component name map.
    */
    private Map m_mapService;

    /**
    * Service name to ServiceConfig map.
    */
    private Map m_mapServiceConfig;

    /**
    * Service name to Filter List map.
    */
    private Map m_mapServiceFilter;

    /**
    * The shutdown hook option (one of the SHUTDOWN_* constants).
    */
    private int m_nShutdownOption;

    /**
    * The service guardian timeout in milliseconds.
    */
    private transient long m_cGuardTimeout;

    /**
    * Serializer Map keyed by name. Global private repository.
    */
    private Map m_mapSerializer;

    /**
    * Serializer configuration Map: name=XmlElement. Global private
    * repository.
    */
    private Map m_mapSerializerConfig;

    // Default constructor
    public ClusterConfig()
        {
        this(null, null, true);
        }

    // Initializing constructor
    public ClusterConfig(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, false);

        if (fInit)
            {
            __init();
            }
        }

    // Main initializer
    public void __init()
        {
        // private initialization
        __initPrivate();

        // state initialization: private properties
        try
            {
            setFilterConfigMap(new ListMap());
            setFilterList(new SafeLinkedList());
            setSerializerConfigMap(new ListMap());
            setServiceConfigMap(new LiteMap());
            setServiceFilterMap(new LiteMap());
            setServiceMap(new LiteMap());
            setSocketProviderFactory(new SocketProviderFactory());
            }
        catch (Exception e)
            {
            // re-throw as a runtime exception
            throw new WrapperException(e);
            }

        // containment initialization: children
        _addChild(new ClusterConfig$FilterMap("FilterMap", this, true), "FilterMap");
        _addChild(new ClusterConfig$MemberConfig("MemberConfig", this, true), "MemberConfig");
        _addChild(new ClusterConfig$SerializerMap("SerializerMap", this, true), "SerializerMap");

        // signal the end of the initialization
        set_Constructed(true);
        }

    // Private initializer
    protected void __initPrivate()
        {

        super.__initPrivate();
        }

    /**
    * Add a host authorization rule
    */
    protected void addAuthorizedHostString(String sFromAddr, String sToAddr)
        {
        if (sFromAddr == null || sFromAddr.length() == 0)
            {
            if (sToAddr != null && sToAddr.length() != 0)
                {
                ensureAuthorizedHostList();
                Component._assertFailed("Both <from-ip> and <to-ip> elements must be specified");
                }
            return;
            }
        List listAuthorizedHost = ensureAuthorizedHostList();
        InetAddress addrFrom;
        InetAddress addrTo;
        try
            {
            addrFrom = InetAddress.getByName(sFromAddr);
            addrTo   = sToAddr == null ? addrFrom : InetAddress.getByName(sToAddr);
            }
        catch (UnknownHostException e)
            {
            Component._trace("Unresolvable authorized host will be ignored: " + e, 2);
            return;
            }
        long lFrom = InetAddressHelper.toLong(addrFrom);
        long lTo   = InetAddressHelper.toLong(addrTo);
        if (lFrom > lTo)
            {
            throw new IllegalArgumentException("Invalid IP range: " +
                "[" + sFromAddr + ", " + sToAddr + "]");
            }
        listAuthorizedHost.add(new long[] {lFrom, lTo});
        }

    protected void addWellKnownAddress(XmlElement xml)
        {
        AddressProvider provider = ConfigurableAddressProvider.
                createAddressProvider(xml, null);

        if (provider instanceof Set)
            {
            // the provider is already a Set
            setWellKnownAddresses((Set) provider);
            }
        else
            {
            // wrap non-aggregated providers in composite address provider
            CompositeAddressProvider providerComposite = new CompositeAddressProvider();
            providerComposite.addProvider(provider);

            setWellKnownAddresses(providerComposite);
            }
        }

    protected void check()
        {
        if (isReadOnly() & is_Constructed())
            {
            throw new IllegalStateException("ClusterConfig is read-only!");
            }
        }

    protected void checkPriority(int nPriority)
        {
        check();
        if (nPriority != 0 &&
            (nPriority < Thread.MIN_PRIORITY || nPriority > Thread.MAX_PRIORITY))
            {
            throw new IllegalArgumentException("Invalid priority: " + nPriority);
            }
        }

    protected void checkRange(int nValue, int nFrom, int nTo)
        {
        check();
        if (nValue < nFrom || nValue > nTo)
            {
            throw new IllegalArgumentException("Value out of range [" +
                nFrom + ", " + nTo + "]: " + nValue);
            }
        }

    /**
    * Lazily instantiate the List of authorized hosts.
    */
    protected List ensureAuthorizedHostList()
        {
        List list = getAuthorizedHostList();
        if (list == null)
            {
            setAuthorizedHostList(list = new SafeLinkedList());
            }
        return list;
        }

    // From interface: com.tangosol.run.xml.XmlSerializable
    public void fromXml(XmlElement xml)
        {
        Component._assert(xml.getName().equals("cluster-config"));

        // multicast listener
        XmlElement xmlCat = xml.getSafeElement("multicast-listener");

        setGroupInterfaceString(xmlCat.getSafeElement("interface").getString(getGroupInterfaceString()));
        setGroupAddressString  (xmlCat.getSafeElement("address").getString(getGroupAddressString() ));
        setGroupPort           (xmlCat.getSafeElement("port").getInt(getGroupPort()));
        setGroupTimeToLive     (xmlCat.getSafeElement("time-to-live").getInt(getGroupTimeToLive()));

        XmlElement xmlSub = xmlCat.getSafeElement("packet-buffer");
        XmlElement xmlVal = xmlSub.getElement("maximum-packets");

        if (xmlVal == null)
            {
            setGroupBufferSize((int) Base.parseMemorySize(
                xmlSub.getSafeElement("size").getString(Integer.toString(getGroupBufferSize()))));
            }
        else
            {
            setGroupBufferSize(-xmlVal.getInt());
            if (xmlSub.getElement("size") != null)
                {
                throw new IllegalArgumentException(
                    "cannot specify maximum-packets and size within packet-buffer");
                }
            }

        setGroupListenerPriority(xmlCat.getSafeElement("priority").getInt(getGroupListenerPriority()));
        setClusterAnnounceTimeout(xmlCat.getSafeElement("join-timeout-milliseconds").getInt(getClusterAnnounceTimeout()));
        setPublisherGroupThreshold(xmlCat.getSafeElement("multicast-threshold-percent").getInt(getPublisherGroupThreshold()));
        xmlCat = xml.getSafeElement("unicast-listener");

        setSocketProviderXml(xmlCat.getSafeElement("socket-provider"));
        setReliableTransport(xmlCat.getSafeElement("reliable-transport").getString(getReliableTransport()));
        setTcpDatagramSocketOptions(com.tangosol.net.SocketOptions.load(xmlCat.getSafeElement("socket-options")));
        setLocalMachineId(xmlCat.getSafeElement("machine-id").getString());

        setLocalAddressString(xmlCat.getSafeElement("address").getString(getLocalAddressString()));
        setLocalPort         (xmlCat.getSafeElement("port").getInt(getLocalPort()));
        setLocalPortAuto     (xmlCat.getSafeElement("port-auto-adjust").getBoolean(isLocalPortAuto()));

        xmlSub  = xmlCat.getSafeElement("packet-buffer");
        xmlVal = xmlSub.getElement("maximum-packets");

        if (xmlVal == null)
            {
            setLocalBufferSize((int) Base.parseMemorySize(
                xmlSub.getSafeElement("size").getString(Integer.toString(getLocalBufferSize()))));
            }
        else
            {
            setLocalBufferSize(-xmlVal.getInt());
            if (xmlSub.getElement("size") != null)
                {
                throw new IllegalArgumentException(
                    "cannot specify maximum-packets and size within packet-buffer");
                }
            }

        setLocalListenerPriority(xmlCat.getSafeElement("priority").getInt(getLocalListenerPriority()));

        addWellKnownAddress(xmlCat.getSafeElement("well-known-addresses"));

        xmlCat = xml.getSafeElement("tcp-ring-listener");

        setTcpRingEnabled(xmlCat.getSafeElement("enabled").getBoolean(isTcpRingEnabled()));
        setIpMonitorTimeout(parseTime(xmlCat, "ip-timeout", getIpMonitorTimeout()));
        setIpMonitorAttempts(xmlCat.getSafeElement("ip-attempts").getInt(getIpMonitorAttempts()));
        setTcpBacklog(xmlCat.getSafeElement("listen-backlog").getInt(getTcpBacklog()));
        setTcpRingPriority(xmlCat.getSafeElement("priority").getInt(getTcpRingPriority()));
        setIpMonitorPriority(xmlCat.getSafeElement("priority").getInt(getIpMonitorPriority()));
        setTcpRingSocketOptions(com.tangosol.net.SocketOptions.load(xmlCat.getSafeElement("socket-options")));

        xmlCat = xml.getSafeElement("shutdown-listener");

        String sShutdownOption = xmlCat.getSafeElement("enabled").getString();
        int    nShutdownOption = getShutdownHookOption();

        if (sShutdownOption.equals("force") || sShutdownOption.equals("true"))
            {
            nShutdownOption = SHUTDOWN_FORCE;
            }
        else if (sShutdownOption.equals("none") || sShutdownOption.equals("false"))
            {
            nShutdownOption = SHUTDOWN_NONE;
            }
        else if (sShutdownOption.equals("graceful"))
            {
            nShutdownOption = SHUTDOWN_GRACEFUL;
            }
        setShutdownHookOption(nShutdownOption);

        xmlCat = xml.getSafeElement("service-guardian");
        xmlSub = xmlCat.getSafeElement("service-failure-policy");

        setServiceFailurePolicyConfig(xmlSub);

        setGuardTimeout(xmlCat.getSafeElement("timeout-milliseconds").getLong(getGuardTimeout()));

        xmlCat = xml.getSafeElement("packet-speaker");
        xmlSub = xmlCat.getSafeElement("volume-threshold");

        setSpeakerVolumeMinimum(xmlSub.getSafeElement("minimum-packets").getInt(getSpeakerVolumeMinimum()));
        setSpeakerPriority(xmlCat.getSafeElement("priority").getInt(getSpeakerPriority()));

        xmlCat = xml.getSafeElement("packet-publisher");
        xmlSub = xmlCat.getSafeElement("packet-size");

        setPacketMaxLength(xmlSub.getSafeElement("maximum-length").getInt(getPacketMaxLength()));
        setPacketPreferredLength(xmlSub.getSafeElement("preferred-length").getInt(getPacketPreferredLength()));

        xmlSub = xmlCat.getSafeElement("packet-delivery");

        setPublisherResendDelay(xmlSub.getSafeElement("resend-milliseconds").getInt(getPublisherResendDelay()));
        setPublisherResendTimeout(xmlSub.getSafeElement("timeout-milliseconds").getInt(getPublisherResendTimeout()));
        setClusterHeartbeatDelay(xmlSub.getSafeElement("heartbeat-milliseconds").getInt(getClusterHeartbeatDelay()));

        XmlElement xmlSub2 = xmlSub.getSafeElement("flow-control");

        setFlowControlEnabled(xmlSub2.getSafeElement("enabled").getBoolean(isFlowControlEnabled()));
        setLostPacketThreshold(xmlSub2.getSafeElement("pause-detection/maximum-packets").getInt(getLostPacketThreshold()));

        xmlVal = xmlSub2.getSafeElement("outstanding-packets");

        setOutstandingPacketMaximum(xmlVal.getSafeElement("maximum-packets").getInt(getOutstandingPacketMaximum()));
        setOutstandingPacketMinimum(xmlVal.getSafeElement("minimum-packets").getInt(getOutstandingPacketMinimum()));

        xmlSub2 = xmlSub.getSafeElement("packet-bundling");

        String sTime = xmlSub2.getSafeElement("maximum-deferral-time").getString();
        if (sTime.length() > 0)
            {
            setPacketBundlingThresholdNanos(Base.parseTimeNanos(sTime));
            }
        setPacketBundlingAggression(xmlSub2.getSafeElement("aggression-factor").getDouble(getPacketBundlingAggression()));

        xmlSub = xmlCat.getSafeElement("notification-queueing");

        setPublisherAckDelay(xmlSub.getSafeElement("ack-delay-milliseconds").getInt(getPublisherAckDelay()));
        setPublisherNackDelay(xmlSub.getSafeElement("nack-delay-milliseconds").getInt(getPublisherNackDelay()));

        xmlSub = xmlCat.getSafeElement("traffic-jam");

        setPublisherCloggedCount(xmlSub.getSafeElement("maximum-packets").getInt(getPublisherCloggedCount()));
        setPublisherCloggedDelay(xmlSub.getSafeElement("pause-milliseconds").getInt(getPublisherCloggedDelay()));

        xmlSub = xmlCat.getSafeElement("packet-buffer");
        xmlVal = xmlSub.getElement("maximum-packets");

        if (xmlVal == null)
            {
            setPublisherBufferSize((int) Base.parseMemorySize(
                xmlSub.getSafeElement("size").getString(Integer.toString(getPublisherBufferSize()))));
            }
        else
            {
            setPublisherBufferSize(-xmlVal.getInt());
            if (xmlSub.getElement("size") != null)
                {
                throw new IllegalArgumentException(
                    "cannot specify maximum-packets and size within packet-buffer");
                }
            }

        xmlSub = xmlCat.getSafeElement("packet-pool");

        setPublisherPacketAllocatorSize((int) Base.parseMemorySize(
                xmlSub.getSafeElement("size").getString(Integer.toString(getPublisherPacketAllocatorSize()))));

        setPublisherPriority(xmlCat.getSafeElement("priority").getInt(getPublisherPriority()));
        setTcmpEnabled(xmlCat.getSafeElement("enabled").getBoolean(isTcmpEnabled()));

        xmlCat = xml.getSafeElement("incoming-message-handler");

        setClusterTimestampMaxVariance(xmlCat.getSafeElement("maximum-time-variance").getInt(getClusterTimestampMaxVariance()));
        setReceiverNackEnabled(xmlCat.getSafeElement("use-nack-packets").getBoolean(isReceiverNackEnabled()));

        xmlSub = xmlCat.getSafeElement("packet-pool");
        setReceiverPacketAllocatorSize((int) Base.parseMemorySize(
            xmlSub.getSafeElement("size").getString(Integer.toString(getReceiverPacketAllocatorSize()))));

        setReceiverPriority(xmlCat.getSafeElement("priority").getInt(getReceiverPriority()));

        xmlCat = xml.getSafeElement("outgoing-message-handler");

        getFilterList().addAll(parseFilterList(xmlCat));

        xmlSub = xmlCat.getSafeElement("message-pool");

        setMessageAllocatorSegments(
                xmlSub.getSafeElement("segments").getInt(getMessageAllocatorSegments()));

        setMessageAllocatorSegmentSize((int)Base.parseMemorySize(
                xmlSub.getSafeElement("segment-size").getString(Integer.toString(getMessageAllocatorSegmentSize()))));

        setMessageAllocatorMinBufferSize((int)Base.parseMemorySize(
                xmlSub.getSafeElement("min-buffer-size").getString(Integer.toString(getMessageAllocatorMinBufferSize()))));

        setMessageAllocatorGrowthFactor(
                xmlSub.getSafeElement("growth-factor").getInt(getMessageAllocatorGrowthFactor()));

        // parse authorized hosts
        xmlCat = xml.getSafeElement("authorized-hosts");
        for (Iterator iter = xmlCat.getElements("host-address");
             iter.hasNext(); )
            {
            xmlVal = (XmlElement) iter.next();
            addAuthorizedHostString(xmlVal.getString(), null);
            }
        for (Iterator iter = xmlCat.getElements("host-range");
             iter.hasNext(); )
            {
            xmlVal = (XmlElement) iter.next();
            addAuthorizedHostString(xmlVal.getSafeElement("from-address").getString(),
                xmlVal.getSafeElement("to-address").getString());
            }

        xmlVal = xmlCat.getElement("host-filter");
        if (xmlVal != null && !XmlHelper.isEmpty(xmlVal))
            {
            setAuthorizedHostFilter((Filter) XmlHelper.
                    createInstance(xmlVal, null, null, Filter.class));
            }

        // parse services
        Map mapService       = getServiceMap();
        Map mapServiceConfig = getServiceConfigMap();
        Map mapServiceFilter = getServiceFilterMap();

        mapService.clear();
        mapServiceConfig.clear();
        mapServiceFilter.clear();

        for (Iterator iter = xml.getSafeElement(
                "services").getElements("service"); iter.hasNext(); )
            {
            XmlElement xmlService = (XmlElement) iter.next();

            String sType      = xmlService.getSafeElement("service-type").getString();
            String sComponent = xmlService.getSafeElement("service-component").getString();

            mapService.put(sType, sComponent);
            mapServiceConfig.put(sType, XmlHelper.transformInitParams(
                new SimpleElement("config"),
                xmlService.getSafeElement("init-params")));
            mapServiceFilter.put(sType, parseFilterList(xmlService));
            }

        // parse filters
        Map mapFilterConfig = getFilterConfigMap();
        Map mapFilter       = getFilterMap();

        mapFilterConfig.clear();
        mapFilter.clear();

        for (Iterator iter = xml.getSafeElement(
                "filters").getElements("filter"); iter.hasNext(); )
            {
            XmlElement xmlFilter = (XmlElement) iter.next();

            String sClass = xmlFilter.getSafeElement("filter-class").getString();
            String sName  = xmlFilter.getSafeElement("filter-name").getString();
            if (sName.length() == 0)
                {
                // fall back to the "id" attribute
                sName = xmlFilter.getSafeAttribute("id").getString();
                }

            XmlElement xmlConfig = new SimpleElement("filter");
            mapFilterConfig.put(sName, xmlConfig);
            mapFilter      .put(sName, null);

            xmlConfig = xmlConfig.ensureElement("instance");
            xmlConfig.ensureElement("class-name").setString(sClass);

            XmlElement xmlParams = xmlFilter.getElement("init-params");
            if (xmlParams != null)
                {
                xmlConfig.getElementList().add(xmlParams);
                }
            }

        // parse serializers
        Map mapSerializerConfig = getSerializerConfigMap();
        Map mapSerializer       = getSerializerMap();

        mapSerializerConfig.clear();
        mapSerializer.clear();

        for (Iterator iter = xml.getSafeElement(
                "serializers").getElements("serializer"); iter.hasNext(); )
            {
            XmlElement xmlSerializer = (XmlElement) iter.next();
            XmlElement xmlConf = (XmlElement) xmlSerializer.clone();

            String sName = xmlSerializer.getSafeAttribute("id").getString();
            xmlConf.getAttributeMap().remove("id");

            mapSerializerConfig.put(sName, xmlConf);
            mapSerializer      .put(sName, null);
            }

        // socket providers and member identity
        getSocketProviderFactory().setConfig(xml.getSafeElement("socket-providers"));

        getMemberConfig().fromXml(xml);

        // quorum policy for cluster actions
        xmlCat = xml.getSafeElement("cluster-quorum-policy");

        setClusterActionPolicy(ConfigurableQuorumPolicy.
            createPolicy(xmlCat, Base.getContextClassLoader()));

        String sEdition = xml.getSafeElement("edition-name").getString(getEditionName());
        String sMode    = xml.getSafeElement("license-mode").getString(getModeName());

        // configure the edition and license mode
        setEditionName(sEdition);
        setModeName(sMode);
        }

    // Accessor for the property "AuthorizedHostFilter"
    public Filter getAuthorizedHostFilter()
        {
        return m_filterAuthorizedHost;
        }

    // Accessor for the property "AuthorizedHostList"
    /**
    * Getter for property AuthorizedHostList.<p>
    * List of authorized host specifications [long(from)/long(to)]+.
    */
    public List getAuthorizedHostList()
        {
        return m_listAuthorizedHost;
        }

    // Accessor for the property "ClusterActionPolicy"
    /**
    * Getter for property ClusterActionPolicy.<p>
    * Quorum policy for cluster actions.
    */
    public ConfigurableQuorumPolicy getClusterActionPolicy()
        {
        return this.m_policyClusterAction;
        }

    // Accessor for the property "ClusterAnnounceTimeout"
    /**
    * Getter for property ClusterAnnounceTimeout.<p>
    * Cluster Timeout in milliseconds (for this Node to join).
    */
    public int getClusterAnnounceTimeout()
        {
        return this.m_cClusterAnnounceTimeout;
        }

    // Accessor for the property "ClusterHeartbeatDelay"
    /**
    * Getter for property ClusterHeartbeatDelay.<p>
    * Heartbeat interval in milliseconds.
    */
    public int getClusterHeartbeatDelay()
        {
        return this.m_cClusterHeartbeatDelay;
        }

    // Accessor for the property "ClusterName"
    /**
    * Getter for property ClusterName.<p>
    * The cluster name to which this Node should belong.
    */
    public String getClusterName()
        {
        return getMemberConfig().getClusterName();
        }

    // Accessor for the property "ClusterTimestampMaxVariance"
    /**
    * Getter for property ClusterTimestampMaxVariance.<p>
    * Time Variance in milliseconds (for cluster requests).
    */
    public int getClusterTimestampMaxVariance()
        {
        return this.m_cClusterTimestampMaxVariance;
        }

    // Accessor for the property "Counters"
    /**
    * Getter for property Counters.<p>
    * The processor count (twice) followed by the machine id.
    */
    public int[] getCounters()
        {
        int nMachineId = getLocalMachineId();
        if (nMachineId == 0)
            {
            try
                {
                InetAddress addr = InetAddressHelper.getLocalHost();
                long lAddr = InetAddressHelper.toLong(addr);

                // fold the upper three address bytes and append the lowest byte
                nMachineId = (int) (((lAddr & 0xFF000000L) >>> 24) & 0xFF
                                  ^ ((lAddr & 0x00FF0000L) >>> 16) & 0xFF
                                  ^ ((lAddr & 0x0000FF00L) >>>  8) & 0xFF) << 8
                           | (int) (lAddr & 0x000000FFL) & 0xFF;
                }
            catch (Throwable e)
                {
                // fall back to the default below
                }

            if (nMachineId == 0)
                {
                nMachineId = 1;
                }
            }

        int nCpu = Runtime.getRuntime().availableProcessors();

        return new int[] {nCpu, nCpu, nMachineId};
        }

    // Accessor for the property "Edition"
    /**
    * Getter for property Edition.<p>
    * The Coherence edition.
    */
    public int getEdition()
        {
        return this.m_nEdition;
        }

    // Accessor for the property "EditionName"
    /**
    * Getter for property EditionName.<p>
    * The Coherence edition name.
    */
    public String getEditionName()
        {
        return Coherence.EDITION_NAMES[getEdition()];
        }

    // Accessor for the property "FilterConfigMap"
    /**
    * Getter for property FilterConfigMap.<p>
    * FilterConfig Map. Global private repository.
    */
    public Map getFilterConfigMap()
        {
        return m_mapFilterConfig;
        }

    // Accessor for the property "FilterList"
    /**
    * Getter for property FilterList.<p>
    * Filter List.
    */
    public List getFilterList()
        {
        return m_listFilter;
        }

    // Accessor for the property "FilterMap"
    /**
    * Getter for property FilterMap.<p>
    * Filter Map: name=Filter. Global private repository.
    */
    public Map getFilterMap()
        {
        return m_mapFilter;
        }

    // Accessor for the property "GroupAddress"
    /**
    * Getter for property GroupAddress.<p>
    * Multicast group address.
    */
    public InetAddress getGroupAddress()
        {
        return this.m_addrGroup;
        }

    // Accessor for the property "GroupAddressString"
    /**
    * Getter for property GroupAddressString.<p>
    * String version (display purposes only).
    */
    public String getGroupAddressString()
        {
        InetAddress addr = getGroupAddress();
        return addr == null ? null : addr.getHostAddress();
        }

    // Accessor for the property "GroupBufferSize"
    /**
    * Getter for property GroupBufferSize.<p>
    * Multicast input buffer size for this JVM (UDP packets).
    */
    public int getGroupBufferSize()
        {
        return this.m_cGroupBuffer;
        }

    // Accessor for the property "GroupInterface"
    /**
    * Getter for property GroupInterface.<p>
    * Multicast group listener Interface (local NIC).
    */
    public InetAddress getGroupInterface()
        {
        return this.m_addrGroupInterface;
        }

    // Accessor for the property "GroupInterfaceString"
    /**
    * Getter for property GroupInterfaceString.<p>
    * String version (display purposes only).
    */
    public String getGroupInterfaceString()
        {
        InetAddress addr = getGroupInterface();
        return addr == null ? null : addr.getHostAddress();
        }

    // Accessor for the property "GroupListenerPriority"
    /**
    * Getter for property GroupListenerPriority.<p>
    * Multicast group receiver thread priority.
    */
    public int getGroupListenerPriority()
        {
        return this.m_nGroupPriority;
        }

    // Accessor for the property "GroupPort"
    /**
    * Getter for property GroupPort.<p>
    * Multicast group listener UDP port.
    */
    public int getGroupPort()
        {
        return this.m_nGroupPort;
        }

    // Accessor for the property "GroupTimeToLive"
    /**
    * Getter for property GroupTimeToLive.<p>
    * Multicast group listener UDP packet TTL (hops).
    */
    public int getGroupTimeToLive()
        {
        return this.m_cGroupTimeToLive;
        }

    // Accessor for the property "GuardTimeout"
    /**
    * Getter for property GuardTimeout.<p>
    * The service guardian timeout in milliseconds.
    */
    public long getGuardTimeout()
        {
        return this.m_cGuardTimeout;
        }

    // Accessor for the property "IpMonitorAttempts"
    /**
    * Getter for property IpMonitorAttempts.<p>
    * The number of attempts at the IP monitor.
    */
    public int getIpMonitorAttempts()
        {
        return this.m_cIpMonitorAttempts;
        }

    // Accessor for the property "IpMonitorPriority"
    /**
    * Getter for property IpMonitorPriority.<p>
    * Priority of the IpMonitor thread.
    */
    public int getIpMonitorPriority()
        {
        return this.m_nIpMonitorPriority;
        }

    // Accessor for the property "IpMonitorTimeout"
    /**
    * Getter for property IpMonitorTimeout.<p>
    * The IP monitor timeout in milliseconds.
    */
    public long getIpMonitorTimeout()
        {
        return this.m_cIpMonitorTimeoutMillis;
        }

    // Accessor for the property "LocalAddress"
    /**
    * Getter for property LocalAddress.<p>
    * The address of this Node (null=any).
    */
    public InetAddress getLocalAddress()
        {
        return this.m_addrLocal;
        }

    // Accessor for the property "LocalAddressString"
    /**
    * Getter for property LocalAddressString.<p>
    * String version (display purposes only).
    */
    public String getLocalAddressString()
        {
        InetAddress addr = getLocalAddress();
        return addr == null ? null : addr.getHostAddress();
        }

    // Accessor for the property "LocalBufferSize"
    /**
    * Getter for property LocalBufferSize.<p>
    * Unicast packet buffer size (negative for a packet count).
    */
    public int getLocalBufferSize()
        {
        return this.m_cLocalBuffer;
        }

    // Accessor for the property "LocalListenerPriority"
    /**
    * Getter for property LocalListenerPriority.<p>
    * DatagramListener receiver thread priority.
    */
    public int getLocalListenerPriority()
        {
        return this.m_nLocalPriority;
        }

    // Accessor for the property "LocalMachineId"
    /**
    * Getter for property LocalMachineId.<p>
    * The explicit machine ID (16-bit), if the ID is used by this cluster
    * node; zero otherwise.
    */
    public int getLocalMachineId()
        {
        return this.m_nMachineId;
        }

    // Accessor for the property "LocalPort"
    /**
    * Getter for property LocalPort.<p>
    * The port for this Node.
    */
    public int getLocalPort()
        {
        return this.m_nLocalPort;
        }

    // Accessor for the property "LostPacketThreshold"
    /**
    * Getter for property LostPacketThreshold.<p>
    * Lost packet threshold for pause detection.
    */
    public int getLostPacketThreshold()
        {
        return this.m_cLostPacket;
        }

    // Accessor for the property "MachineName"
    /**
    * Getter for property MachineName.<p>
    * The name of the machine to which this Node belongs.
    */
    public String getMachineName()
        {
        return getMemberConfig().getMachineName();
        }

    // Accessor for the property "MemberConfig"
    /**
    * Getter for property MemberConfig.<p>
    * Member configuration and identity.
    */
    public ClusterConfig$MemberConfig getMemberConfig()
        {
        return this.m_configMember;
        }

    // Accessor for the property "MemberName"
    /**
    * Getter for property MemberName.<p>
    * The name of this Member.
    */
    public String getMemberName()
        {
        return getMemberConfig().getMemberName();
        }

    // Accessor for the property "MemberPriority"
    /**
    * Getter for property MemberPriority.<p>
    * The member priority.
    */
    public int getMemberPriority()
        {
        return getMemberConfig().getMemberPriority();
        }

    // Accessor for the property "MessageAllocatorGrowthFactor"
    /**
    * Getter for property MessageAllocatorGrowthFactor.<p>
    * MessageAllocator configuration.
    */
    public int getMessageAllocatorGrowthFactor()
        {
        return this.m_cMessageGrowthFactor;
        }

    // Accessor for the property "MessageAllocatorMinBufferSize"
    /**
    * Getter for property MessageAllocatorMinBufferSize.<p>
    * MessageAllocator configuration.
    */
    public int getMessageAllocatorMinBufferSize()
        {
        return this.m_cbMessageMinBuffer;
        }

    // Accessor for the property "MessageAllocatorSegmentSize"
    /**
    * Getter for property MessageAllocatorSegmentSize.<p>
    * MessageAllocator configuration.
    */
    public int getMessageAllocatorSegmentSize()
        {
        return this.m_cMessageSegmentCapacity;
        }

    // Accessor for the property "MessageAllocatorSegments"
    /**
    * Getter for property MessageAllocatorSegments.<p>
    * MessageAllocator configuration.
    */
    public int getMessageAllocatorSegments()
        {
        return this.m_cMessageSegment;
        }

    // Accessor for the property "Mode"
    /**
    * Getter for property Mode.<p>
    * The license mode.
    */
    public int getMode()
        {
        return this.m_nMode;
        }

    // Accessor for the property "ModeName"
    /**
    * Getter for property ModeName.<p>
    * The license mode name.
    */
    public String getModeName()
        {
        return Coherence.MODE_NAMES[getMode()];
        }

    // Accessor for the property "OutstandingPacketMaximum"
    /**
    * Getter for property OutstandingPacketMaximum.<p>
    * Maximum number of outstanding packets.
    */
    public int getOutstandingPacketMaximum()
        {
        return this.m_cPacketPublisherPacketMax;
        }

    // Accessor for the property "OutstandingPacketMinimum"
    /**
    * Getter for property OutstandingPacketMinimum.<p>
    * Minimum number of outstanding packets.
    */
    public int getOutstandingPacketMinimum()
        {
        return this.m_cPacketPublisherPacketMin;
        }

    // Accessor for the property "PacketBundlingAggression"
    /**
    * Getter for property PacketBundlingAggression.<p>
    * The packet bundling aggression factor.
    */
    public double getPacketBundlingAggression()
        {
        return this.m_dflAggression;
        }

    // Accessor for the property "PacketBundlingThresholdNanos"
    /**
    * Getter for property PacketBundlingThresholdNanos.<p>
    * The maximum packet bundling deferral time in nanoseconds.
    */
    public long getPacketBundlingThresholdNanos()
        {
        return this.m_cPacketDeferralNanos;
        }

    // Accessor for the property "PacketMaxLength"
    /**
    * Getter for property PacketMaxLength.<p>
    * The maximum length of a Packet.
    */
    public int getPacketMaxLength()
        {
        return this.m_cbPacketMaxLength;
        }

    // Accessor for the property "PacketPreferredLength"
    /**
    * Getter for property PacketPreferredLength.<p>
    * The preferred length of a Packet.
    */
    public int getPacketPreferredLength()
        {
        return this.m_cbPacketPreferredLength;
        }

    // Accessor for the property "ProcessName"
    /**
    * Getter for property ProcessName.<p>
    * The name of the process to which this Node belongs.
    */
    public String getProcessName()
        {
        return getMemberConfig().getProcessName();
        }

    // Accessor for the property "PublisherAckDelay"
    /**
    * Getter for property PublisherAckDelay.<p>
    * The acknowledgment delay, in milliseconds.
    */
    public int getPublisherAckDelay()
        {
        return this.m_cPublisherAckDelay;
        }

    // Accessor for the property "PublisherBufferSize"
    /**
    * Getter for property PublisherBufferSize.<p>
    * Packet Publisher packet buffer size (negative for a packet count).
    */
    public int getPublisherBufferSize()
        {
        return this.m_cPublisherBuffer;
        }

    // Accessor for the property "PublisherCloggedCount"
    /**
    * Getter for property PublisherCloggedCount.<p>
    * The traffic-jam threshold in packets.
    */
    public int getPublisherCloggedCount()
        {
        return this.m_cPublisherClogThreshold;
        }

    // Accessor for the property "PublisherCloggedDelay"
    /**
    * Getter for property PublisherCloggedDelay.<p>
    * The traffic-jam pause in milliseconds.
    */
    public int getPublisherCloggedDelay()
        {
        return this.m_cPublisherClogDelay;
        }

    // Accessor for the property "PublisherGroupThreshold"
    /**
    * Getter for property PublisherGroupThreshold.<p>
    * The multicast threshold percentage.
    */
    public int getPublisherGroupThreshold()
        {
        return this.m_nPublisherGroupThreshold;
        }

    // Accessor for the property "PublisherNackDelay"
    /**
    * Getter for property PublisherNackDelay.<p>
    * The nack delay, in milliseconds.
    */
    public int getPublisherNackDelay()
        {
        return this.m_cPublisherNackDelay;
        }

    // Accessor for the property "PublisherPacketAllocatorSize"
    /**
    * Getter for property PublisherPacketAllocatorSize.<p>
    * The packet pool size of the publisher.
    */
    public int getPublisherPacketAllocatorSize()
        {
        return this.m_cbPublisherPacketAllocator;
        }

    // Accessor for the property "PublisherPriority"
    /**
    * Getter for property PublisherPriority.<p>
    * Priority of the DatagramPublisher thread.
    */
    public int getPublisherPriority()
        {
        return this.m_nPublisherPriority;
        }

    // Accessor for the property "PublisherResendDelay"
    /**
    * Getter for property PublisherResendDelay.<p>
    * The timeout before resending an un-ACK'd packet, in milliseconds.
    */
    public int getPublisherResendDelay()
        {
        return this.m_cResendMillis;
        }

    // Accessor for the property "PublisherResendTimeout"
    /**
    * Getter for property PublisherResendTimeout.<p>
    * The packet delivery timeout in milliseconds.
    */
    public int getPublisherResendTimeout()
        {
        return this.m_cResendTimeout;
        }

    // Accessor for the property "RackName"
    /**
    * Getter for property RackName.<p>
    * The name of the rack to which this Node belongs.
    */
    public String getRackName()
        {
        return getMemberConfig().getRackName();
        }

    // Accessor for the property "ReceiverPacketAllocatorSize"
    /**
    * Getter for property ReceiverPacketAllocatorSize.<p>
    * The packet pool size of the receiver.
    */
    public int getReceiverPacketAllocatorSize()
        {
        return this.m_cbReceiverPacketAllocator;
        }

    // Accessor for the property "ReceiverPriority"
    /**
    * Getter for property ReceiverPriority.<p>
    * Priority for the DatagramReceiver thread.
    */
    public int getReceiverPriority()
        {
        return this.m_nReceiverPriority;
        }

    // Accessor for the property "ReliableTransport"
    /**
    * Getter for property ReliableTransport.<p>
    * The reliable transport name.
    */
    public String getReliableTransport()
        {
        return this.m_sTransport;
        }

    // Accessor for the property "RoleName"
    /**
    * Getter for property RoleName.<p>
    * The name of the role that this Node performs in the cluster.
    */
    public String getRoleName()
        {
        return getMemberConfig().getRoleName();
        }

    // Accessor for the property "SerializerConfigMap"
    /**
    * Getter for property SerializerConfigMap.<p>
    * Serializer configuration Map: name=XmlElement. Global private
    * repository.
    */
    public Map getSerializerConfigMap()
        {
        return m_mapSerializerConfig;
        }

    // Accessor for the property "SerializerMap"
    /**
    * Getter for property SerializerMap.<p>
    * Serializer Map keyed by name. Global private repository.
    */
    public Map getSerializerMap()
        {
        return m_mapSerializer;
        }

    // Accessor for the property "ServiceConfigMap"
    /**
    * Getter for property ServiceConfigMap.<p>
    * Service name to ServiceConfig map.
    */
    public Map getServiceConfigMap()
        {
        return m_mapServiceConfig;
        }

    // Accessor for the property "ServiceFailurePolicyConfig"
    /**
    * Getter for property ServiceFailurePolicyConfig.<p>
    * The service-failure-policy XML of the service guardian.
    */
    public XmlElement getServiceFailurePolicyConfig()
        {
        return this.m_xmlServiceFailurePolicy;
        }

    // Accessor for the property "ServiceFilterMap"
    /**
    * Getter for property ServiceFilterMap.<p>
    * Service name to Filter List map.
    */
    public Map getServiceFilterMap()
        {
        return m_mapServiceFilter;
        }

    // Accessor for the property "ServiceMap"
    /**
    * Getter for property ServiceMap.<p>
    * Service name to Component name map.
    */
    public Map getServiceMap()
        {
        return m_mapService;
        }

    // Accessor for the property "ShutdownHookOption"
    /**
    * Getter for property ShutdownHookOption.<p>
    * The shutdown hook option (one of the SHUTDOWN_* constants).
    */
    public int getShutdownHookOption()
        {
        return this.m_nShutdownOption;
        }

    // Accessor for the property "SiteName"
    /**
    * Getter for property SiteName.<p>
    * The name of the site to which this Node belongs.
    */
    public String getSiteName()
        {
        return getMemberConfig().getSiteName();
        }

    // Accessor for the property "SocketProviderFactory"
    /**
    * Getter for property SocketProviderFactory.<p>
    * Socket configuration.
    */
    public SocketProviderFactory getSocketProviderFactory()
        {
        return m_factorySocket;
        }

    // Accessor for the property "SocketProviderXml"
    /**
    * Getter for property SocketProviderXml.<p>
    * The XML used to load the socket factory configuration.
    */
    public XmlElement getSocketProviderXml()
        {
        return m_xmlSocket;
        }

    // Accessor for the property "SpeakerPriority"
    /**
    * Getter for property SpeakerPriority.<p>
    * Priority of the DatagramPublisher's Speaker thread.
    */
    public int getSpeakerPriority()
        {
        return this.m_nSpeakerPriority;
        }

    // Accessor for the property "SpeakerVolumeMinimum"
    /**
    * Getter for property SpeakerVolumeMinimum.<p>
    * The packet speaker volume threshold in packets.
    */
    public int getSpeakerVolumeMinimum()
        {
        return this.m_cPublisherVolumeMin;
        }

    // Accessor for the property "TcpBacklog"
    /**
    * Getter for property TcpBacklog.<p>
    * The TCP listen backlog for the TCP ring listener.
    */
    public int getTcpBacklog()
        {
        return this.m_cTcpBacklog;
        }

    // Accessor for the property "TcpDatagramSocketOptions"
    /**
    * Getter for property TcpDatagramSocketOptions.<p>
    * Tcmp DatagramSocket Option.
    */
    public SocketOptions getTcpDatagramSocketOptions()
        {
        return this.m_optsTcmpDatagramSocket;
        }

    // Accessor for the property "TcpRingPriority"
    /**
    * Getter for property TcpRingPriority.<p>
    * Priority of the TcpRing listener thread.
    */
    public int getTcpRingPriority()
        {
        return this.m_nTcpRingPriority;
        }

    // Accessor for the property "TcpRingSocketOptions"
    /**
    * Getter for property TcpRingSocketOptions.<p>
    * TcpRing ServerSocket options.
    */
    public SocketOptions getTcpRingSocketOptions()
        {
        return this.m_optsTcpRingServerSocket;
        }

    // Accessor for the property "WellKnownAddresses"
    /**
    * Getter for property WellKnownAddresses.<p>
    * Well-known addresses.
    */
    public Set getWellKnownAddresses()
        {
        return m_setWKA;
        }

    // Declared at the super level
    /**
    * Getter for property _CLASS.<p>
    * Property with auto-generated accessor that returns the Class object for a
    * given Component.
    */
    public static Class get_CLASS()
        {
        Class  clz ;
        try
            {
            clz = Class.forName("com/tangosol/coherence/component/net/ClusterConfig".replace('/', '.'));
            }
        catch (ClassNotFoundException e)
            {
            throw new NoClassDefFoundError(e.getMessage());
            }
        return clz;
        }

    // Declared at the super level
    /**
    * Getter for property _Instance.<p>
    * Auto generated.
    */
    public static Component get_Instance()
        {
        return new ClusterConfig();
        }

    // Declared at the super level
    /**
    * Getter for property _Module.<p>
    * Auto generated.
    */
    private final Component get_Module()
        {
        return this;
        }

    public boolean isAuthorizedHost(InetAddress addr)
        {
        Filter filterHost = getAuthorizedHostFilter();
        List   listHost   = getAuthorizedHostList();

        if (filterHost == null & listHost == null)
            {
            return true;
            }

        // a failing filter falls through to the address ranges
        try
            {
            if (filterHost != null &&
                filterHost.evaluate(addr))
                {
                return true;
                }
            }
        catch (Throwable e) {}

        long lAddr = InetAddressHelper.toLong(addr);
        if (listHost != null)
            {
            for (Iterator iter = listHost.iterator(); iter.hasNext(); )
                {
                long[] alAddr = (long[]) iter.next();

                if (alAddr[0] <= lAddr && lAddr <= alAddr[1])
                    {
                    return true;
                    }
                }
            }
        return false;
        }

    public boolean isConfigured()
        {
        return true;
        }

    // Accessor for the property "FlowControlEnabled"
    /**
    * Getter for property FlowControlEnabled.<p>
    * Flow control setting.
    */
    public boolean isFlowControlEnabled()
        {
        return this.m_fFlowControl;
        }

    public boolean isIpMonitorEnabled()
        {
        return (getIpMonitorTimeout() * getIpMonitorAttempts()) > 0L;
        }

    // Accessor for the property "LocalPortAuto"
    /**
    * Getter for property LocalPortAuto.<p>
    * Flag specifying if the local port will remain fixed, or if it can be
    * incremented if it's already in use.
    */
    public boolean isLocalPortAuto()
        {
        return this.m_fLocalPortAuto;
        }

    // Accessor for the property "ReadOnly"
    /**
    * Getter for property ReadOnly.<p>
    * Specifies whether the configuration is read-only.
    */
    public boolean isReadOnly()
        {
        return this.m_fReadOnly;
        }

    // Accessor for the property "ReceiverNackEnabled"
    /**
    * Getter for property ReceiverNackEnabled.<p>
    * Flags indicating whether or not this Receiver should initiate NackPacket
    * requests.
    */
    public boolean isReceiverNackEnabled()
        {
        return this.m_fReceiverNackEnabled;
        }

    // Accessor for the property "TcmpEnabled"
    /**
    * Getter for property TcmpEnabled.<p>
    * Corresponds to the packet-publisher "enabled" element.
    */
    public boolean isTcmpEnabled()
        {
        return this.m_fTcmpEnabled;
        }

    // Accessor for the property "TcpRingEnabled"
    /**
    * Getter for property TcpRingEnabled.<p>
    * Specifies whether the TCP Ring Listener is enabled.
    */
    public boolean isTcpRingEnabled()
        {
        return this.m_fTcpRingEnabled;
        }

    // Declared at the super level
    /**
    * Resolves the child components into their properties.
    */
    public void onInit()
        {
        super.onInit();

        setFilterMap((ClusterConfig$FilterMap) _findName("FilterMap"));
        setMemberConfig((ClusterConfig$MemberConfig) _findName("MemberConfig"));
        setSerializerMap((ClusterConfig$SerializerMap) _findName("SerializerMap"));
        }

    public static List parseFilterList(XmlElement xml)
        {
        List list = new ArrayList();

        for (Iterator iter = xml.getSafeElement("use-filters").getElements(
                "filter-name"); iter.hasNext(); )
            {
            String sName = ((XmlElement) iter.next()).getString();
            if (sName.length() > 0)
                {
                list.add(sName);
                }
            }

        return list.size() == 0 ? Collections.EMPTY_LIST : list;
        }

    public static long parseTime(XmlElement xml, String sName, long cDefault)
        {
        if (xml == null)
            {
            return cDefault;
            }

        String sTime = xml.getSafeElement(sName).getString().trim();
        if (sTime.length() == 0)
            {
            return cDefault;
            }

        try
            {
            return Base.parseTime(sTime);
            }
        catch (RuntimeException e)
            {
            throw Base.ensureRuntimeException(
                e, "illegal \"" + sName + "\" value: " + sTime);
            }
        }

    // Accessor for the property "AuthorizedHostFilter"
    /**
    * Setter for property AuthorizedHostFilter.<p>
    * Authorized host Filter.
    */
    public void setAuthorizedHostFilter(Filter filter)
        {
        m_filterAuthorizedHost = filter;
        }

    // Accessor for the property "AuthorizedHostList"
    /**
    * Setter for property AuthorizedHostList.<p>
    * List of authorized host specifications [long(from)/long(to)]+.
    */
    protected void setAuthorizedHostList(List list)
        {
        m_listAuthorizedHost = list;
        }

    // Accessor for the property "ClusterActionPolicy"
    /**
    * Setter for property ClusterActionPolicy.<p>
    * Quorum policy for cluster actions.
    */
    public void setClusterActionPolicy(ConfigurableQuorumPolicy policy)
        {
        this.m_policyClusterAction = policy;
        }

    // Accessor for the property "ClusterAnnounceTimeout"
    /**
    * Setter for property ClusterAnnounceTimeout.<p>
    * Cluster Timeout in milliseconds (for this Node to join).
    */
    public void setClusterAnnounceTimeout(int cMillis)
        {
        checkRange(cMillis, 1_000, 1_000_000);
        this.m_cClusterAnnounceTimeout = cMillis;
        }

    // Accessor for the property "ClusterHeartbeatDelay"
    /**
    * Setter for property ClusterHeartbeatDelay.<p>
    * Heartbeat interval in milliseconds.
    */
    public void setClusterHeartbeatDelay(int cMillis)
        {
        checkRange(cMillis, 100, 60_000);
        this.m_cClusterHeartbeatDelay = cMillis;
        }

    // Accessor for the property "ClusterTimestampMaxVariance"
    /**
    * Setter for property ClusterTimestampMaxVariance.<p>
    * Time Variance in milliseconds (for cluster requests).
    */
    public void setClusterTimestampMaxVariance(int cMillis)
        {
        checkRange(cMillis, 1, 1_000);

        this.m_cClusterTimestampMaxVariance = cMillis;
        }

    // Accessor for the property "Edition"
    /**
    * Setter for property Edition.<p>
    * The Coherence edition.
    */
    public void setEdition(int n)
        {
        checkRange(n, 0, 5);
        this.m_nEdition = n;
        }

    // Accessor for the property "EditionName"
    /**
    * Setter for property EditionName.<p>
    * The Coherence edition name.
    */
    public void setEditionName(String sName)
        {
        setEdition(Coherence.parseEditionName(sName));
        }

    // Accessor for the property "FilterConfigMap"
    /**
    * Setter for property FilterConfigMap.<p>
    * FilterConfig Map. Global private repository.
    */
    protected void setFilterConfigMap(Map map)
        {
        m_mapFilterConfig = map;
        }

    // Accessor for the property "FilterList"
    /**
    * Setter for property FilterList.<p>
    * Filter List.
    */
    protected void setFilterList(List list)
        {
        m_listFilter = list;
        }

    // Accessor for the property "FilterMap"
    /**
    * Setter for property FilterMap.<p>
    * Filter Map: name=Filter. Global private repository.
    */
    protected void setFilterMap(Map map)
        {
        m_mapFilter = map;
        }

    // Accessor for the property "FlowControlEnabled"
    /**
    * Setter for property FlowControlEnabled.<p>
    * Flow control setting.
    */
    public void setFlowControlEnabled(boolean fEnabled)
        {
        this.m_fFlowControl = fEnabled;
        }

    // Accessor for the property "GroupAddress"
    /**
    * Setter for property GroupAddress.<p>
    * Multicast group address.
    */
    public void setGroupAddress(InetAddress addr)
        {
        check();
        if (addr != null && !addr.isMulticastAddress())
            {
            throw new IllegalArgumentException(
                "Invalid multicast address: " + addr.getHostAddress());
            }
        this.m_addrGroup = addr;
        }

    // Accessor for the property "GroupAddressString"
    /**
    * Setter for property GroupAddressString.<p>
    * String version (display purposes only).
    */
    public void setGroupAddressString(String sAddr)
        {
        if (Base.equals(sAddr, getGroupAddressString()))
            {
            return;
            }
        InetAddress addr = null;
        if (sAddr != null && sAddr.trim().length() > 0)
            {
            try
                {
                addr = InetAddress.getByName(sAddr);
                }
            catch (Exception e)
                {
                throw Base.ensureRuntimeException(e, "Address=" + sAddr);
                }
            }

        setGroupAddress(addr);
        m_sGroup = sAddr;
        }

    // Accessor for the property "GroupBufferSize"
    /**
    * Setter for property GroupBufferSize.<p>
    * Multicast input buffer size for this JVM (UDP packets).
    */
    public void setGroupBufferSize(int cPackets)
        {
        this.m_cGroupBuffer = cPackets;
        }

    // Accessor for the property "GroupInterface"
    /**
    * Setter for property GroupInterface.<p>
    * Multicast group listener Interface (local NIC).
    */
    public void setGroupInterface(InetAddress addr)
        {
        check();
        if (addr != null && addr.isMulticastAddress())
            {
            throw new IllegalArgumentException(
                "Invalid interface address: " + addr.getHostAddress());
            }
        this.m_addrGroupInterface = addr;
        }

    // Accessor for the property "GroupInterfaceString"
    /**
    * Setter for property GroupInterfaceString.<p>
    * String version (display purposes only).
    */
    public void setGroupInterfaceString(String sAddr)
        {
        if (Base.equals(sAddr, getGroupInterfaceString()))
            {
            return;
            }

        InetAddress addr = null;
        if (sAddr != null && sAddr.trim().length() > 0)
            {
            try
                {
                addr = InetAddress.getByName(sAddr);
                }
            catch (Exception e)
                {
                throw Base.ensureRuntimeException(e, "Address=" + sAddr);
                }
            }

        setGroupInterface(addr);
        m_sGroupInterface = sAddr;
        }

    // Accessor for the property "GroupListenerPriority"
    /**
    * Setter for property GroupListenerPriority.<p>
    * Multicast group receiver thread priority.
    */
    public void setGroupListenerPriority(int nPriority)
        {
        checkPriority(nPriority);
        this.m_nGroupPriority = nPriority;
        }

    // Accessor for the property "GroupPort"
    /**
    * Setter for property GroupPort.<p>
    * Multicast group listener UDP port.
    */
    public void setGroupPort(int nPort)
        {
        checkRange(nPort, 1, 65535);
        this.m_nGroupPort = nPort;
        }

    // Accessor for the property "GroupTimeToLive"
    /**
    * Setter for property GroupTimeToLive.<p>
    * Multicast group listener UDP packet TTL (hops).
    */
    public void setGroupTimeToLive(int cHops)
        {
        checkRange(cHops, 0, 255);
        this.m_cGroupTimeToLive = cHops;
        }

    // Accessor for the property "GuardTimeout"
    /**
    * Setter for property GuardTimeout.<p>
    * The service guardian timeout in milliseconds.
    */
    public void setGuardTimeout(long cTimeout)
        {
        this.m_cGuardTimeout = cTimeout;
        }

    // Accessor for the property "IpMonitorAttempts"
    /**
    * Setter for property IpMonitorAttempts.<p>
    * The number of attempts at the IP monitor.
    */
    public void setIpMonitorAttempts(int cAttempts)
        {
        this.m_cIpMonitorAttempts = cAttempts;
        }

    // Accessor for the property "IpMonitorPriority"
    /**
    * Setter for property IpMonitorPriority.<p>
    * Priority of the IpMonitor thread.
    */
    public void setIpMonitorPriority(int nPriority)
        {
        this.m_nIpMonitorPriority = nPriority;
        }

    // Accessor for the property "IpMonitorTimeout"
    /**
    * Setter for property IpMonitorTimeout.<p>
    * The IP monitor timeout in milliseconds.
    */
    public void setIpMonitorTimeout(long cMillis)
        {
        this.m_cIpMonitorTimeoutMillis = cMillis;
        }

    // Accessor for the property "LocalAddress"
    /**
    * Setter for property LocalAddress.<p>
    * The address of this Node (null=any).
    */
    public void setLocalAddress(InetAddress addr)
        {
        check();
        if (addr != null && addr.isMulticastAddress())
            {
            throw new IllegalArgumentException(
                "Invalid local address: " + addr.getHostAddress());
            }
        this.m_addrLocal = addr;
        }

    // Accessor for the property "LocalAddressString"
    /**
    * Setter for property LocalAddressString.<p>
    * String version (display purposes only).
    */
    public void setLocalAddressString(String sAddr)
        {
        if (Base.equals(sAddr, getLocalAddressString()))
            {
            return;
            }
        InetAddress addr;
        try
            {
            addr = InetAddressHelper.translateAddress(sAddr);

            if (InetAddressHelper.isLoopbackAddress(addr) &&
                getGroupTimeToLive() > 0)
                {
                Component._trace("Specified local address \"" + sAddr + "\" is a loopback address" +
                    "; switching to the 'localhost' instead; for single-machine mode" +
                    " you must also specify a TTL of 0", 4);

                addr = InetAddressHelper.getLocalHost();
                }
            else
                {
                // warn if an IPv6 address does not match any local interface address
                byte[] abAddr = addr.getAddress();
                if (abAddr.length == 16)
                    {
                    boolean fSuspect = true;
                    for (Iterator iter = InetAddressHelper.getAllLocalAddresses().
                            iterator(); iter.hasNext(); )
                        {
                        InetAddress addrLocal = (InetAddress) iter.next();
                        if (InetAddressHelper.virtuallyEqual(addrLocal.getAddress(), abAddr))
                            {
                            fSuspect = false;
                            break;
                            }
                        }

                    if (fSuspect)
                        {
                        Component._trace("Local IPv6 address \"" + InetAddressHelper.toString(addr) + "\"" +
                            " does not correspond to any of the local interface addresses; " +
                            "this cluster node may not be reachable by IPv4-bound nodes",
                            2);
                        }
                    }
                }
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e, "Address=" + sAddr);
            }

        setLocalAddress(addr);
        this.m_sLocal = sAddr;
        }

    // Accessor for the property "LocalBufferSize"
    /**
    * Setter for property LocalBufferSize.<p>
    * Unicast packet buffer size (negative for a packet count).
    */
    public void setLocalBufferSize(int cPackets)
        {
        this.m_cLocalBuffer = cPackets;
        }

    // Accessor for the property "LocalListenerPriority"
    /**
    * Setter for property LocalListenerPriority.<p>
    * DatagramListener receiver thread priority.
    */
    public void setLocalListenerPriority(int nPriority)
        {
        check();
        checkPriority(nPriority);
        this.m_nLocalPriority = nPriority;
        }

    // Accessor for the property "LocalMachineId"
    /**
    * Setter for property LocalMachineId.<p>
    * The explicit machine ID (16-bit), if the ID is used by this cluster
    * node; zero otherwise.
    */
    public void setLocalMachineId(int nId)
        {
        this.m_nMachineId = nId & 0xFFFF;
        }

    // Accessor for the property "LocalMachineId"
    /**
    * Setter for property LocalMachineId.<p>
    * The explicit machine ID, if the ID is used by this cluster node.
    */
    public void setLocalMachineId(String sId)
        {
        if (sId == null || sId.length() == 0)
            {
            try
                {
                sId = ManagementFactory.getPlatformMBeanServer().getAttribute(
                        new ObjectName("oracle.jrockit.management:type=Runtime"), "PhysicalMachineID").toString();
                }
            catch (Throwable e) {}

            if (sId == null || sId.length() == 0)
                {
                setLocalMachineId(0);
                return;
                }
            }

        if (Character.isDigit(sId.charAt(0)))
            {
            // try to parse assuming it is an integer number
            try
                {
                setLocalMachineId(Integer.parseInt(sId));
                return;
                }
            catch (NumberFormatException e) {}
            }
        setLocalMachineId(sId.hashCode());
        }

    // Accessor for the property "LocalPort"
    /**
    * Setter for property LocalPort.<p>
    * The port for this Node.
    */
    public void setLocalPort(int nPort)
        {
        checkRange(nPort, 1, 65535);
        this.m_nLocalPort = nPort;
        }

    // Accessor for the property "LocalPortAuto"
    /**
    * Setter for property LocalPortAuto.<p>
    * Flag specifying if the local port will remain fixed, or if it can be
    * incremented if it's already in use.
    */
    public void setLocalPortAuto(boolean fAuto)
        {
        check();

        this.m_fLocalPortAuto = fAuto;
        }

    // Accessor for the property "LostPacketThreshold"
    /**
    * Setter for property LostPacketThreshold.<p>
    * Lost packet threshold for pause detection.
    */
    public void setLostPacketThreshold(int cPackets)
        {
        checkRange(cPackets, 0, 65535);

        this.m_cLostPacket = cPackets;
        }

    // Accessor for the property "MachineName"
    /**
    * Setter for property MachineName.<p>
    * The name of the machine to which this Node belongs.
    */
    public void setMachineName(String sName)
        {
        getMemberConfig().setMachineName(sName);
        }

    // Accessor for the property "MemberConfig"
    /**
    * Setter for property MemberConfig.<p>
    * Member configuration and identity.
    */
    protected void setMemberConfig(ClusterConfig$MemberConfig config)
        {
        this.m_configMember = config;
        }

    // Accessor for the property "MessageAllocatorGrowthFactor"
    /**
    * Setter for property MessageAllocatorGrowthFactor.<p>
    * MessageAllocator configuration.
    */
    public void setMessageAllocatorGrowthFactor(int cFactor)
        {
        this.m_cMessageGrowthFactor = cFactor;
        }

    // Accessor for the property "MessageAllocatorMinBufferSize"
    /**
    * Setter for property MessageAllocatorMinBufferSize.<p>
    * MessageAllocator configuration.
    */
    public void setMessageAllocatorMinBufferSize(int cbMin)
        {
        this.m_cbMessageMinBuffer = cbMin;
        }

    // Accessor for the property "MessageAllocatorSegmentSize"
    /**
    * Setter for property MessageAllocatorSegmentSize.<p>
    * MessageAllocator configuration.
    */
    public void setMessageAllocatorSegmentSize(int cbSegment)
        {
        this.m_cMessageSegmentCapacity = cbSegment;
        }

    // Accessor for the property "MessageAllocatorSegments"
    /**
    * Setter for property MessageAllocatorSegments.<p>
    * MessageAllocator configuration.
    */
    public void setMessageAllocatorSegments(int cSegments)
        {
        this.m_cMessageSegment = cSegments;
        }

    // Accessor for the property "Mode"
    /**
    * Setter for property Mode.<p>
    * The license mode.
    */
    public void setMode(int n)
        {
        checkRange(n, 0, 2);
        this.m_nMode = n;
        }

    // Accessor for the property "ModeName"
    /**
    * Setter for property ModeName.<p>
    * The license mode name.
    */
    public void setModeName(String sName)
        {
        setMode(Coherence.parseModeName(sName));
        }

    // Accessor for the property "OutstandingPacketMaximum"
    /**
    * Setter for property OutstandingPacketMaximum.<p>
    * Maximum number of outstanding packets.
    */
    public void setOutstandingPacketMaximum(int cPackets)
        {
        checkRange(cPackets, 1, 65535);
        this.m_cPacketPublisherPacketMax = cPackets;
        }

    // Accessor for the property "OutstandingPacketMinimum"
    /**
    * Setter for property OutstandingPacketMinimum.<p>
    * Minimum number of outstanding packets.
    */
    public void setOutstandingPacketMinimum(int cPackets)
        {
        checkRange(cPackets, 1, getOutstandingPacketMaximum());
        this.m_cPacketPublisherPacketMin = cPackets;
        }

    // Accessor for the property "PacketBundlingAggression"
    /**
    * Setter for property PacketBundlingAggression.<p>
    * The packet bundling aggression factor.
    */
    public void setPacketBundlingAggression(double dAggression)
        {
        checkRange((int) dAggression, 0, 1_000);
        this.m_dflAggression = dAggression;
        }

    // Accessor for the property "PacketBundlingThresholdNanos"
    /**
    * Setter for property PacketBundlingThresholdNanos.<p>
    * The maximum packet bundling deferral time in nanoseconds.
    */
    public void setPacketBundlingThresholdNanos(long cNanos)
        {
        this.m_cPacketDeferralNanos = cNanos;
        }

    // Accessor for the property "PacketMaxLength"
    /**
    * Setter for property PacketMaxLength.<p>
    * The maximum length of a Packet.
    */
    public void setPacketMaxLength(int cbMax)
        {
        checkRange(cbMax, 0, 65535);
        this.m_cbPacketMaxLength = cbMax;
        }

    // Accessor for the property "PacketPreferredLength"
    /**
    * Setter for property PacketPreferredLength.<p>
    * The preferred length of a Packet.
    */
    public void setPacketPreferredLength(int cb)
        {
        checkRange(cb, 0, 65535);
        this.m_cbPacketPreferredLength = cb;
        }

    // Accessor for the property "PublisherAckDelay"
    /**
    * Setter for property PublisherAckDelay.<p>
    * The acknowledgment delay, in milliseconds.
    */
    public void setPublisherAckDelay(int cMillis)
        {
        checkRange(cMillis, 0, 60_000);
        this.m_cPublisherAckDelay = cMillis;
        }

    // Accessor for the property "PublisherBufferSize"
    /**
    * Setter for property PublisherBufferSize.<p>
    * Packet Publisher packet buffer size (negative for a packet count).
    */
    public void setPublisherBufferSize(int cPackets)
        {
        this.m_cPublisherBuffer = cPackets;
        }

    // Accessor for the property "PublisherCloggedCount"
    /**
    * Setter for property PublisherCloggedCount.<p>
    * The traffic-jam threshold in packets.
    */
    public void setPublisherCloggedCount(int cMax)
        {
        checkRange(cMax, 0, 65535);
        this.m_cPublisherClogThreshold = cMax;
        }

    // Accessor for the property "PublisherCloggedDelay"
    /**
    * Setter for property PublisherCloggedDelay.<p>
    * The traffic-jam pause in milliseconds.
    */
    public void setPublisherCloggedDelay(int cMillis)
        {
        checkRange(cMillis, 0, 60_000);
        this.m_cPublisherClogDelay = cMillis;
        }

    // Accessor for the property "PublisherGroupThreshold"
    /**
    * Setter for property PublisherGroupThreshold.<p>
    * The multicast threshold percentage.
    */
    public void setPublisherGroupThreshold(int cPercent)
        {
        checkRange(cPercent, 0, 100);
        this.m_nPublisherGroupThreshold = cPercent;
        }

    // Accessor for the property "PublisherNackDelay"
    /**
    * Setter for property PublisherNackDelay.<p>
    * The nack delay, in milliseconds.
    */
    public void setPublisherNackDelay(int cMillis)
        {
        checkRange(cMillis, 0, 60_000);
        this.m_cPublisherNackDelay = cMillis;
        }

    // Accessor for the property "PublisherPacketAllocatorSize"
    /**
    * Setter for property PublisherPacketAllocatorSize.<p>
    * The packet pool size of the publisher.
    */
    public void setPublisherPacketAllocatorSize(int cbPool)
        {
        this.m_cbPublisherPacketAllocator = cbPool;
        }

    // Accessor for the property "PublisherPriority"
    /**
    * Setter for property PublisherPriority.<p>
    * Priority of the DatagramPublisher thread.
    */
    public void setPublisherPriority(int nPriority)
        {
        checkPriority(nPriority);
        this.m_nPublisherPriority = nPriority;
        }

    // Accessor for the property "PublisherResendDelay"
    /**
    * Setter for property PublisherResendDelay.<p>
    * The timeout before resending an un-ACK'd packet, in milliseconds.
    */
    public void setPublisherResendDelay(int cMillis)
        {
        checkRange(cMillis, 10, 1_000);

        this.m_cResendMillis = cMillis;
        }

    // Accessor for the property "PublisherResendTimeout"
    /**
    * Setter for property PublisherResendTimeout.<p>
    * The packet delivery timeout in milliseconds.
    */
    public void setPublisherResendTimeout(int cMillis)
        {
        checkRange(cMillis, 1_000, 1_000_000);

        this.m_cResendTimeout = cMillis;
        }

    // Accessor for the property "ReadOnly"
    /**
    * Setter for property ReadOnly.<p>
    * Specifies whether the configuration is read-only.
    */
    public void setReadOnly(boolean fReadOnly)
        {
        check();

        if (!fReadOnly)
            {
            // the collections stay modifiable
            m_fReadOnly = false;
            return;
            }

        // make the service filter lists and the filter, serializer and
        // service maps unmodifiable
        for (Iterator iter = getServiceFilterMap().entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            List list = (List) entry.getValue();
            if (list != null)
                {
                entry.setValue(Collections.unmodifiableList(list));
                }
            }

        setFilterList(Collections.unmodifiableList(getFilterList()));
        setFilterConfigMap(Collections.unmodifiableMap(getFilterConfigMap()));
        setFilterMap(Collections.unmodifiableMap(getFilterMap()));

        setSerializerConfigMap(Collections.unmodifiableMap(getSerializerConfigMap()));
        setSerializerMap(Collections.unmodifiableMap(getSerializerMap()));

        setServiceMap(Collections.unmodifiableMap(getServiceMap()));
        setServiceFilterMap(Collections.unmodifiableMap(getServiceFilterMap()));
        setServiceConfigMap(Collections.unmodifiableMap(getServiceConfigMap()));

        m_fReadOnly = fReadOnly;
        }

    // Accessor for the property "ReceiverNackEnabled"
    /**
    * Setter for property ReceiverNackEnabled.<p>
    * Flags indicating whether or not this Receiver should initiate NackPacket
    * requests.
    */
    public void setReceiverNackEnabled(boolean fRequest)
        {
        check();
        this.m_fReceiverNackEnabled = fRequest;
        }

    // Accessor for the property "ReceiverPacketAllocatorSize"
    /**
    * Setter for property ReceiverPacketAllocatorSize.<p>
    * The packet pool size of the receiver.
    */
    public void setReceiverPacketAllocatorSize(int cbPool)
        {
        this.m_cbReceiverPacketAllocator = cbPool;
        }

    // Accessor for the property "ReceiverPriority"
    /**
    * Setter for property ReceiverPriority.<p>
    * Priority for the DatagramReceiver thread.
    */
    public void setReceiverPriority(int nPriority)
        {
        checkPriority(nPriority);
        this.m_nReceiverPriority = nPriority;
        }

    // Accessor for the property "ReliableTransport"
    /**
    * Setter for property ReliableTransport.<p>
    * The reliable transport name.
    */
    public void setReliableTransport(String sName)
        {
        m_sTransport = sName;
        }

    // Accessor for the property "SerializerConfigMap"
    /**
    * Setter for property SerializerConfigMap.<p>
    * Serializer configuration Map: name=XmlElement. Global private
    * repository.
    */
    protected void setSerializerConfigMap(Map map)
        {
        m_mapSerializerConfig = map;
        }

    // Accessor for the property "SerializerMap"
    /**
    * Setter for property SerializerMap.<p>
    * Serializer Map keyed by name. Global private repository.
    */
    protected void setSerializerMap(Map map)
        {
        m_mapSerializer = map;
        }

    // Accessor for the property "ServiceConfigMap"
    /**
    * Setter for property ServiceConfigMap.<p>
    * Service name to ServiceConfig map.
    */
    protected void setServiceConfigMap(Map map)
        {
        m_mapServiceConfig = map;
        }

    // Accessor for the property "ServiceFailurePolicyConfig"
    /**
    * Setter for property ServiceFailurePolicyConfig.<p>
    * The service-failure-policy XML of the service guardian.
    */
    protected void setServiceFailurePolicyConfig(XmlElement xmlConfig)
        {
        this.m_xmlServiceFailurePolicy = xmlConfig;
        }

    // Accessor for the property "ServiceFilterMap"
    /**
    * Setter for property ServiceFilterMap.<p>
    * Service name to Filter List map.
    */
    protected void setServiceFilterMap(Map map)
        {
        m_mapServiceFilter = map;
        }

    // Accessor for the property "ServiceMap"
    /**
    * Setter for property ServiceMap.<p>
    * Service name to Component name map.
    */
    protected void setServiceMap(Map map)
        {
        m_mapService = map;
        }

    // Accessor for the property "ShutdownHookOption"
    /**
    * Setter for property ShutdownHookOption.<p>
    * The shutdown hook option (one of the SHUTDOWN_* constants).
    */
    public void setShutdownHookOption(int nOption)
        {
        check();
        m_nShutdownOption = nOption;
        }

    // Accessor for the property "SocketProviderFactory"
    /**
    * Setter for property SocketProviderFactory.<p>
    * Socket configuration.
    */
    protected void setSocketProviderFactory(SocketProviderFactory factory)
        {
        this.m_factorySocket = factory;
        }

    // Accessor for the property "SocketProviderXml"
    /**
    * Setter for property SocketProviderXml.<p>
    * The XML used to load the socket factory configuration.
    */
    public void setSocketProviderXml(XmlElement xml)
        {
        this.m_xmlSocket = xml;
        }

    // Accessor for the property "SpeakerPriority"
    /**
    * Setter for property SpeakerPriority.<p>
    * Priority of the DatagramPublisher's Speaker thread.
    */
    public void setSpeakerPriority(int nPriority)
        {
        checkPriority(nPriority);
        this.m_nSpeakerPriority = nPriority;
        }

    // Accessor for the property "SpeakerVolumeMinimum"
    /**
    * Setter for property SpeakerVolumeMinimum.<p>
    * The packet speaker volume threshold in packets.
    */
    public void setSpeakerVolumeMinimum(int cPackets)
        {
        this.m_cPublisherVolumeMin = cPackets;
        }

    // Accessor for the property "TcmpEnabled"
    /**
    * Setter for property TcmpEnabled.<p>
    * Corresponds to the packet-publisher "enabled" element.
    */
    public void setTcmpEnabled(boolean fEnabled)
        {
        check();
        this.m_fTcmpEnabled = fEnabled;
        }

    // Accessor for the property "TcpBacklog"
    /**
    * Setter for property TcpBacklog.<p>
    * The TCP listen backlog for the TCP ring listener.
    */
    public void setTcpBacklog(int cPeers)
        {
        this.m_cTcpBacklog = cPeers;
        }

    // Accessor for the property "TcpDatagramSocketOptions"
    /**
    * Setter for property TcpDatagramSocketOptions.<p>
    * Tcmp DatagramSocket Option.
    */
    public void setTcpDatagramSocketOptions(SocketOptions options)
        {
        this.m_optsTcmpDatagramSocket = options;
        }

    // Accessor for the property "TcpRingEnabled"
    /**
    * Setter for property TcpRingEnabled.<p>
    * Specifies whether the TCP Ring Listener is enabled.
    */
    public void setTcpRingEnabled(boolean fEnabled)
        {
        check();
        this.m_fTcpRingEnabled = fEnabled;
        }

    // Accessor for the property "TcpRingPriority"
    /**
    * Setter for property TcpRingPriority.<p>
    * Priority of the TcpRing listener thread.
    */
    public void setTcpRingPriority(int nPriority)
        {
        checkPriority(nPriority);
        this.m_nTcpRingPriority = nPriority;
        }

    // Accessor for the property "TcpRingSocketOptions"
    /**
    * Setter for property TcpRingSocketOptions.<p>
    * TcpRing ServerSocket options.
    */
    public void setTcpRingSocketOptions(SocketOptions options)
        {
        this.m_optsTcpRingServerSocket = options;
        }

    // Accessor for the property "WellKnownAddresses"
    /**
    * Setter for property WellKnownAddresses.<p>
    * Well-known addresses.
    */
    protected void setWellKnownAddresses(Set setAddr)
        {
        this.m_setWKA = setAddr;
        }

    // Declared at the super level
    public String toString()
        {
        XmlElement xml = toXml();

        xml.addAttribute("read-only").setBoolean(isReadOnly());
        xml.addAttribute("configured").setBoolean(isConfigured());
        xml.addAttribute("edition-name").setString(getEditionName());
        xml.addAttribute("license-mode").setString(getModeName());

        return xml.toString();
        }

    // From interface: com.tangosol.run.xml.XmlSerializable
    public XmlElement toXml()
        {
        XmlElement xml = new SimpleElement("cluster-config");

        // member identity
        if (getClusterName() != null)
            {
            xml.ensureElement("member-identity/cluster-name").setString(getClusterName());
            }
        if (getSiteName() != null)
            {
            xml.ensureElement("member-identity/site-name").setString(getSiteName());
            }
        if (getRackName() != null)
            {
            xml.ensureElement("member-identity/rack-name").setString(getRackName());
            }
        if (getMachineName() != null)
            {
            xml.ensureElement("member-identity/machine-name").setString(getMachineName());
            }
        if (getProcessName() != null)
            {
            xml.ensureElement("member-identity/jvm-name").setString(getProcessName());
            }
        if (getMemberName() != null)
            {
            xml.ensureElement("member-identity/member-name").setString(getMemberName());
            }
        if (getRoleName() != null)
            {
            xml.ensureElement("member-identity/role-name").setString(getRoleName());
            }
        xml.ensureElement("member-identity/priority").setInt(getMemberPriority());

        xml.getElementList().add((XmlElement) getSocketProviderXml().clone());

        // unicast configuration
        if (getLocalMachineId() != 0)
            {
            xml.ensureElement("unicast-listener/machine-id").setInt(getLocalMachineId());
            }
        if (getLocalAddressString() != null)
            {
            xml.ensureElement("unicast-listener/address").setString(getLocalAddressString());
            }
        xml.ensureElement("unicast-listener/port").setInt(getLocalPort());
        xml.ensureElement("unicast-listener/port-auto-adjust").setBoolean(isLocalPortAuto());

        int cBuffer = getLocalBufferSize();
        if (cBuffer < 0)
            {
            xml.ensureElement("unicast-listener/packet-buffer/maximum-packets").setInt(-cBuffer);
            }
        else if (cBuffer > 0)
            {
            // this is a memory size
            xml.ensureElement("unicast-listener/packet-buffer/size").setInt(cBuffer);
            }
        xml.ensureElement("unicast-listener/priority").setInt(getLocalListenerPriority());

        // multicast config
        if (getGroupInterfaceString() != null)
            {
            xml.ensureElement("multicast-listener/interface").setString(getGroupInterfaceString());
            }
        if (getGroupAddressString() != null)
            {
            xml.ensureElement("multicast-listener/address").setString(getGroupAddressString());
            }
        xml.ensureElement("multicast-listener/port").setInt(getGroupPort());
        xml.ensureElement("multicast-listener/time-to-live").setInt(getGroupTimeToLive());

        cBuffer = getGroupBufferSize();
        if (cBuffer < 0)
            {
            xml.ensureElement("multicast-listener/packet-buffer/maximum-packets").setInt(-cBuffer);
            }
        else if (cBuffer > 0)
            {
            // this is a memory size
            xml.ensureElement("multicast-listener/packet-buffer/size").setInt(cBuffer);
            }
        xml.ensureElement("multicast-listener/priority").setInt(getGroupListenerPriority());

        xml.ensureElement("multicast-listener/join-timeout-milliseconds").setInt(getClusterAnnounceTimeout());
        xml.ensureElement("multicast-listener/multicast-threshold-percent").setInt(getPublisherGroupThreshold());

        xml.ensureElement("tcp-ring-listener/enabled").setBoolean(isTcpRingEnabled());
        xml.ensureElement("tcp-ring-listener/ip-timeout").setLong(getIpMonitorTimeout());
        xml.ensureElement("tcp-ring-listener/ip-attempts").setInt(getIpMonitorAttempts());
        xml.ensureElement("tcp-ring-listener/listen-backlog").setInt(getTcpBacklog());
        xml.ensureElement("tcp-ring-listener/priority").setInt(getTcpRingPriority());

        String sOption;
        switch (getShutdownHookOption())
            {
            case SHUTDOWN_FORCE:
                sOption = "force";
                break;
            case SHUTDOWN_GRACEFUL:
                sOption = "graceful";
                break;

            case SHUTDOWN_NONE:
            default:
                sOption = "none";
                break;
            }
        xml.ensureElement("shutdown-listener/enabled").setString(sOption);

        xml.ensureElement("service-guardian").getElementList().add(getServiceFailurePolicyConfig());
        xml.ensureElement("service-guardian/timeout-milliseconds").setLong(getGuardTimeout());

        xml.ensureElement("packet-speaker/volume-threshold/minimum-packets").setInt(getSpeakerVolumeMinimum());
        xml.ensureElement("packet-speaker/priority").setInt(getSpeakerPriority());

        xml.ensureElement("packet-publisher/packet-size/maximum-length").setInt(getPacketMaxLength());
        xml.ensureElement("packet-publisher/packet-size/preferred-length").setInt(getPacketPreferredLength());
        xml.ensureElement("packet-publisher/packet-delivery/resend-milliseconds").setInt(getPublisherResendDelay());
        xml.ensureElement("packet-publisher/packet-delivery/timeout-milliseconds").setInt(getPublisherResendTimeout());
        xml.ensureElement("packet-publisher/packet-delivery/heartbeat-milliseconds").setInt(getClusterHeartbeatDelay());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/enabled").setBoolean(isFlowControlEnabled());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/pause-detection/maximum-packets").setInt(getLostPacketThreshold());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/outstanding-packets/minimum-packets").setInt(getOutstandingPacketMinimum());
        xml.ensureElement("packet-publisher/packet-delivery/flow-control/outstanding-packets/maximum-packets").setInt(getOutstandingPacketMaximum());
        xml.ensureElement("packet-publisher/packet-delivery/packet-bundling/maximum-deferral-time").setLong(getPacketBundlingThresholdNanos());
        xml.ensureElement("packet-publisher/packet-delivery/packet-bundling/aggression-factor").setDouble(getPacketBundlingAggression());

        xml.ensureElement("packet-publisher/notification-queueing/ack-delay-milliseconds").setInt(getPublisherAckDelay());
        xml.ensureElement("packet-publisher/notification-queueing/nack-delay-milliseconds").setInt(getPublisherNackDelay());
        xml.ensureElement("packet-publisher/traffic-jam/maximum-packets").setInt(getPublisherCloggedCount());
        xml.ensureElement("packet-publisher/traffic-jam/pause-milliseconds").setInt(getPublisherCloggedDelay());

        cBuffer = getPublisherBufferSize();
        if (cBuffer < 0)
            {
            xml.ensureElement("packet-publisher/packet-buffer/maximum-packets").setInt(-cBuffer);
            }
        else if (cBuffer > 0)
            {
            // this is a memory size
            xml.ensureElement("packet-publisher/packet-buffer/size").setInt(cBuffer);
            }

        xml.ensureElement("packet-publisher/packet-pool/size").setInt(getPublisherPacketAllocatorSize());
        xml.ensureElement("packet-publisher/priority").setInt(getPublisherPriority());
        xml.ensureElement("packet-publisher/enabled").setBoolean(isTcmpEnabled());

        xml.ensureElement("incoming-message-handler/maximum-time-variance").setInt(getClusterTimestampMaxVariance());
        xml.ensureElement("incoming-message-handler/use-nack-packets").setBoolean(isReceiverNackEnabled());
        xml.ensureElement("incoming-message-handler/packet-pool/size").setInt(getReceiverPacketAllocatorSize());
        xml.ensureElement("incoming-message-handler/priority").setInt(getReceiverPriority());

        if (!getFilterList().isEmpty())
            {
            XmlElement xmlList = xml.ensureElement("outgoing-message-handler/use-filters");
            for (Iterator iter = getFilterList().iterator(); iter.hasNext(); )
                {
                xmlList.addElement("filter-name").setString((String) iter.next());
                }
            }

        XmlElement xmlServices = xml.addElement("services");
        Map mapServices        = getServiceMap();
        Map mapServiceFilters  = getServiceFilterMap();
        Map mapServiceConfigs  = getServiceConfigMap();
        for (Iterator iter = mapServices.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            String    sName  = (String) entry.getKey();
            String    sComponent   = (String) entry.getValue();
            List      listFilter   = (List) mapServiceFilters.get(sName);
            XmlElement xmlConfig   = (XmlElement) mapServiceConfigs.get(sName);

            XmlElement xmlService = xmlServices.addElement("service");
            xmlService.addElement("service-type").setString(sName);
            xmlService.addElement("service-component").setString(sComponent);

            if (listFilter != null && !listFilter.isEmpty())
                {
                XmlElement xmlFilters = xmlService.addElement("use-filters");
                for (Iterator iter2 = listFilter.iterator(); iter2.hasNext(); )
                    {
                    String sFilter = (String) iter2.next();

                    xmlFilters.addElement("filter-name").setString(sFilter);
                    }
                }
            if (xmlConfig != null && !xmlConfig.getElementList().isEmpty())
                {
                XmlElement xmlParams = xmlService.addElement("init-params");
                for (Iterator iter2 = xmlConfig.getElementList().iterator(); iter2.hasNext(); )
                    {
                    XmlElement xmlSetting = (XmlElement) iter2.next();

                    XmlElement xmlParam = xmlParams.addElement("init-param");
                    xmlParam.addElement("param-name").setString(xmlSetting.getName());
                    xmlParam.addElement("param-value").setString(xmlSetting.getString());
                    }
                }
            }

        XmlElement xmlFilters   = xml.addElement("filters");
        Map mapFilterConfig     = getFilterConfigMap();
        for (Iterator iter = mapFilterConfig.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            String    sName    = (String) entry.getKey();
            XmlElement xmlConfig = (XmlElement) mapFilterConfig.get(sName);
            String    sClass   = xmlConfig.getSafeElement("instance").getSafeElement("class-name").getString();

            XmlElement xmlFilter = xmlFilters.addElement("filter");
            xmlFilter.addElement("filter-name").setString(sName);
            xmlFilter.addElement("filter-class").setString(sClass);

            XmlElement xmlParams = xmlConfig.getSafeElement("instance").getElement("init-params");
            if (xmlParams != null)
                {
                xmlFilter.getElementList().add(xmlParams);
                }
            }

        XmlElement xmlSerializers  = xml.addElement("serializers");
        Map        mapSerializerConfig = getSerializerConfigMap();
        for (Iterator iter = mapSerializerConfig.entrySet().iterator(); iter.hasNext(); )
            {
            Map.Entry entry = (Map.Entry) iter.next();
            String    sName    = (String) entry.getKey();
            XmlElement xmlConfig = (XmlElement) entry.getValue();
            XmlElement xmlSerializer = xmlSerializers.addElement("serializer");

            xmlSerializer.addAttribute("id").setString(sName);
            xmlSerializer.getElementList().addAll(xmlConfig.getElementList());
            }

        // finally the policy
        xml.getElementList().add(getClusterActionPolicy().getConfig());

        return xml;
        }
    }
