package com.tangosol.internal.federation.participant;

import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.net.SocketAddressProvider;

/**
 * The Participant class is a value object holding the {@link Participant}
 * configuration, and related runtime parameters.
 */
public class Participant
    {
    /**
     * Constructs a {@link Participant}.
     *
     * @param deps {@link Dependencies}
     */
    public Participant(Dependencies deps)
        {
        f_nId                 = deps.getId();
        f_sName               = deps.getName();
        f_sGeoIp              = deps.getGeoIp();
        f_nMaxBandwidth       = deps.getMaxBandwidth() * 1000000L / 8;
        f_initialAction       = deps.getInitialAction();
        f_bldrAddressProvider = deps.getAddressProviderBuilder();
        f_fLocal              = deps.isLocal();

        m_cConnectTimeout     = deps.getConnectTimeoutMillis();
        m_cSendTimeout        = deps.getSendTimeoutMillis();
        m_cSendInterval       = deps.getSendIntervalMillis();
        m_cBatch              = deps.getBatchEntryCount();
        }

    /**
     * Return the participant Id.
     *
     * @return participant id
     */
    public int getId()
        {
        return f_nId;
        }

    /**
     * Return the participant name.
     *
     * @return participant name
     */
    public String getName()
        {
        return f_sName;
        }

    /**
     * Return the GeoIp identifier.
     *
     * @return the GeoIp identifier
     */
    public String getGeoIp()
        {
        return f_sGeoIp;
        }

    /**
     * Return the allocated maximum bandwidth for this participant in bytes per
     * second.
     *
     * @return the allocated maximum bandwidth in bytes per second
     */
    public long getMaxBandwidth()
        {
        return f_nMaxBandwidth;
        }

    /**
     * Return the initial action specified at this participant.
     *
     * @return the initial action specified at this participant
     */
    public StateChangeCommand.Action getInitialAction()
        {
        return f_initialAction;
        }

    /**
     * Return the participant's {@link SocketAddressProvider}.
     *
     * @return the participant's {@link SocketAddressProvider}
     */
    public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder()
        {
        return f_bldrAddressProvider;
        }

    /**
     * Return true if this participant represents the local federation member.
     *
     * @return true if this participant represents the local federation member
     */
    public boolean isLocal()
        {
        return f_fLocal;
        }

    /**
     * Return the participant TCP connection timeout.
     *
     * @return participant connect timeout in milliseconds
     */
    public long getConnectTimeoutMillis()
        {
        return m_cConnectTimeout;
        }

    /**
     * Sets the participant TCP connection timeout in milliseconds.
     *
     * @param cMillis  connect timeout in milliseconds
     */
    public void setConnectTimeoutMillis(long cMillis)
        {
        m_cConnectTimeout = cMillis;
        }

    /**
     * Return the participant's send timeout.
     *
     * @return participant send timeout in milliseconds
     */
    public long getSendTimeoutMillis()
        {
        return m_cSendTimeout;
        }

    /**
     * Sets the participant's send timeout in milliseconds.
     *
     * @param cMillis send timeout in milliseconds
     */
    public void setSendTimeoutMillis(long cMillis)
        {
        m_cSendTimeout = cMillis;
        }

    /**
     * Returns the time elapsed between sending two consecutive batches.
     *
     * @return the interval in milliseconds
     */
    public long getSendIntervalMillis()
        {
        return m_cSendInterval;
        }

    /**
     * Sets the time elapsed between sending two consecutive batches of journal
     * entries in milliseconds.
     *
     * @param cMillis the interval in milliseconds
     */
    public void setSendIntervalMillis(long cMillis)
        {
        m_cSendInterval = cMillis;
        }

    /**
     * Return the maximum number of entries in a send batch.
     *
     * @return maximum number of entries in a send batch
     */
    public int getBatchEntryCount()
        {
        return m_cBatch;
        }

    /**
     * Set maximum number of entries in a send batch.
     *
     * @param cBatch maximum number of entries in a send batch
     */
    public void setBatchEntryCount(int cBatch)
        {
        m_cBatch = cBatch;
        }

    @Override
    public String toString()
        {
        return String.format("Participant{Name=%s, ID=%d}", f_sName, f_nId);
        }

    // ----- data members ---------------------------------------------------

    /** The {@link Participant} id. */
    private final int f_nId;

    /** The {@link Participant} name. */
    private final String f_sName;

    /** The geoip identifier for network affinity. */
    private final String f_sGeoIp;
    
    /** The maximum bandwidth for the participant in bytes per second. */
    private final long f_nMaxBandwidth;

    /** The initial send action. */
    private final StateChangeCommand.Action f_initialAction;
    
    /**
     * The builder used to create the {@link SocketAddressProvider} that
     * provides the socket addresses used to connect to this participant.
     */
    private final ParameterizedBuilder<SocketAddressProvider> f_bldrAddressProvider; 

    /** If true the participant represents the local cluster member. */
    private final boolean f_fLocal;

    /** TCP connection attempt timeout in milliseconds. */
    private volatile long m_cConnectTimeout;

    /** Send attempt timeout in milliseconds. */
    private volatile long m_cSendTimeout;

    /** Interval between two consecutive batch sends in milliseconds. */
    private volatile long m_cSendInterval;

    /** The maximum number of entries in a batch send. */
    private volatile int m_cBatch;

    // ---- inner interface: Dependencies -----------------------------------

    /**
     * The Participant Dependencies.
     */
    public interface Dependencies
        {
        /**
         * The participant id.
         *
         * @return the participant id
         */
        int getId();

        /**
         * The participant name.
         *
         * @return the participant name
         */
        String getName();

        /**
         * The {@link SocketAddressProvider} builder associated to this participant.
         *
         * @return the configured builder
         */
        ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder();

        /**
         * The maximum number of entries in a single batch.
         *
         * @return the number of entries
         */
        int getBatchEntryCount();

        /**
         * The connect timeout.
         *
         * @return the connect timeout in milliseconds
         */
        long getConnectTimeoutMillis();

        /**
         * True if this participant represents the local member.
         *
         * @return True if this participant represents the local member
         */
        boolean isLocal();

        /**
         * The initial send action.
         *
         * @return the initial send action
         */
        StateChangeCommand.Action getInitialAction();

        /**
         * Returns the time elapsed between sending two consecutive batches.
         *
         * @return the interval in milliseconds
         */
        long getSendIntervalMillis();

        /**
         * The send timeout in milliseconds.
         *
         * @return the number of milliseconds
         */
        long getSendTimeoutMillis();
        
        /**
         * The geo ip identification.
         *
         * @return the geo ip identification
         */
        String getGeoIp();

        /**
         * The maximum allocated bandwidth in megabits per second.
         *
         * @return the maximum allocated bandwidth in megabits per second
         */
        int getMaxBandwidth();
        }

    /**
     * A helper implementation of {@link Dependencies}.
     */
    public static class DefaultDependencies
        implements Dependencies
        {
        @Override
        public int getId()
            {
            return m_nId;
            }

        public DefaultDependencies setId(int nId)
            {
            m_nId = nId;
            return this;
            }

        @Override
        public String getName()
            {
            return m_sName;
            }

        public DefaultDependencies setName(String sName)
            {
            m_sName = sName;
            return this;
            }

        @Override
        public ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder()
            {
            return m_bldAddressProvider;
            }

        public DefaultDependencies setAddressProviderBuilder(ParameterizedBuilder<SocketAddressProvider> bldr)
            {
            m_bldAddressProvider = bldr;
            return this;
            }

        @Override
        public int getBatchEntryCount()
            {
            return m_cBatchEntries;
            }

        public DefaultDependencies setBatchEntryCount(int cEntries)
            {
            m_cBatchEntries = cEntries;
            return this;
            }

        @Override
        public long getConnectTimeoutMillis()
            {
            return m_cConnectTimeoutMillis;
            }

        public DefaultDependencies setConnectTimeoutMillis(long cMillis)
            {
            m_cConnectTimeoutMillis = cMillis;
            return this;
            }

        @Override
        public StateChangeCommand.Action getInitialAction()
            {
            return m_action;
            }

        public DefaultDependencies setInitialAction(StateChangeCommand.Action action)
            {
            m_action = action;
            return this;
            }

        @Override
        public boolean isLocal()
            {
            return m_fLocal;
            }

        public DefaultDependencies setLocal(boolean fLocal)
            {
            m_fLocal = fLocal;
            return this;
            }

        @Override
        public long getSendIntervalMillis()
            {
            return m_cSendIntervalMillis;
            }

        public DefaultDependencies setSendIntervalMillis(long cMillis)
            {
            m_cSendIntervalMillis = cMillis;
            return this;
            }

        @Override
        public long getSendTimeoutMillis()
            {
            return m_cSendTimeoutMillis;
            }

        public DefaultDependencies setSendTimeoutMillis(long cMillis)
            {
            m_cSendTimeoutMillis = cMillis;
            return this;
            }
            
        public DefaultDependencies setGeoIp(String sGeoIp)
            {
            m_sGeoIp = sGeoIp;
            return this;
            }

        @Override
        public String getGeoIp()
            {
            return m_sGeoIp;
            }
        
        public DefaultDependencies setMaxBandwidth(int cMBitsPerSecs)
            {
            m_nMaxBandwidth = cMBitsPerSecs;
            return this;
            }

        @Override
        public int getMaxBandwidth()
            {
            return m_nMaxBandwidth;
            }

        // ----- data members -----------------------------------------------

        /** The participant id.*/
        private int m_nId;

        /** The participant name.*/
        private String m_sName;

        /** The geo ip identification. */
        private String m_sGeoIp;

        /** The initial send action. */
        private StateChangeCommand.Action m_action = StateChangeCommand.Action.START;

        /** Defines if this {@link Participant} represents the local member. */
        private boolean m_fLocal;

        /** The maximum amount of entries to be sent in a single batch. */
        private int m_cBatchEntries = 50;

        /** The max bandwidth allocated to this participant in MBit/Sec. */
        private int m_nMaxBandwidth = -1;

        /**
         * The builder that defines the address provider to use to connect
         * to this participant.
         */
        private ParameterizedBuilder<SocketAddressProvider> m_bldAddressProvider;

        /** The connect timeout in milliseconds. */
        private long m_cConnectTimeoutMillis = 60000L;

        /** The send timeout in milliseconds. */
        private long m_cSendTimeoutMillis = 300000L;

        /** The time between consecutive batches in milliseconds. */
        private long m_cSendIntervalMillis = 0L;
        }
    }
