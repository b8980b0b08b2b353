package com.tangosol.coherence.config.builder.federation;

import com.oracle.common.util.Duration;
import com.tangosol.coherence.config.builder.AddressProviderBuilder;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.coherence.config.builder.WrapperSocketAddressProviderBuilder;
import com.tangosol.coherence.config.unit.Millis;
import com.tangosol.coherence.config.unit.Seconds;
import com.tangosol.config.ConfigurationException;
import com.tangosol.config.annotation.Injectable;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.participant.StateChangeCommand;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.util.Base;

/**
 * ParticipantBuilder is a builder class to use to construct a Federation Participant for
 * configuration via Coherence Native
 *
 */
public class ParticipantBuilder
    {
    /**
     * Build the Participant from the configured dependencies
     *
     * @return A participant with the specified configuration
     */
    public Participant realize()
        {
        // Validation runs first, so a missing name or address provider fails before m_deps is
        // touched.
        validate();

        // This is the builder's own dependencies object, changed in place and handed to the
        // Participant. Realizing twice reuses and re-mutates the same instance.
        Participant.DefaultDependencies deps  = m_deps;
        String                          sName = deps.getName();
        String                          sAction = m_sAction;

        // A null or empty action leaves the initial action in the dependencies unchanged.
        if (sAction != null && sAction.length() > 0)
            {
            try
                {
                // Case and surrounding whitespace are ignored. Any unknown name becomes a
                // ConfigurationException naming both the action and the participant.
                deps.setInitialAction(StateChangeCommand.Action.valueOf(sAction.toUpperCase()
                        .trim()));
                }
            catch (Exception e)
                {
                throw new ConfigurationException(String.format("Invalid initial action %s "
                        + "specified for Participant %s", sAction, sName),
                        "Specify a valid participant initial action");
                }
            }

        // Determine if this is the local Participant

        if (sName.equals(CacheFactory.getCluster().getClusterName()))
            {
            // The name must match the cluster name exactly, including case. The flag is only ever
            // set here, never cleared.
            deps.setLocal(true);
            CacheFactory.log(String.format("Local Participant '%s' identified", sName), 3);
            }

        // Safe to set without a check because validate has already required a non-null address
        // provider builder.
        deps.setAddressProviderBuilder(m_bldrAddressProvider);

        return new Participant(deps);
        }

    /**
     * Set the initial action which should be used to enter a cluster with an existing Participant
     * in Error State
     *
     * @param sAction The initial action
     */
    @Injectable
    public void setInitialAction(String sAction)
        {
        m_sAction = sAction;
        }

    /**
     * Set the builder to use with this Participant which builds the discovery mechanism to use to
     * access a remote cluster
     *
     * @param bldr The builder which provides the mechanism for communicating with the remote
     *             cluster
     */
    @Injectable("remote-addresses")
    public void setRemoteAddressProviderBuilder(AddressProviderBuilder bldr)
        {
        // A null builder is ignored and any earlier one is kept. If none was ever set, validate
        // fails at realize.
        if (bldr != null)
            {
            m_bldrAddressProvider = new WrapperSocketAddressProviderBuilder(bldr);
            }
        }

    /**
     * Specify the number of entries to be processed in the specified on-heap batch
     *
     * @param cEntries The total number of entries to be processed in the specified on-heap batch
     */
    @Injectable
    public void setBatchSize(int cEntries)
        {
        m_deps.setBatchEntryCount(cEntries);
        }

    /**
     * Set the time to wait for a connection to be established
     *
     * @param timeout The time to wait for a connection to be established
     */
    @Injectable
    public void setConnectTimeout(Seconds timeout)
        {
        // Converted from seconds to milliseconds, so 30 seconds becomes 30000.
        m_deps.setConnectTimeoutMillis(timeout.as(Duration.Magnitude.MILLI));
        }

    /**
     * Set the name of the Participant which can be used to determine where in the Topology the
     * Participant belongs
     *
     * @param sName The name of the Participant
     */
    @Injectable
    public void setName(String sName)
        {
        m_deps.setName(sName);
        }

    /**
     * Set the interval that the remote storage nodes should wait to send the next batch
     *
     * @param interval The time in milliseconds between batches
     */
    @Injectable
    public void setSendInterval(Millis interval)
        {
        m_deps.setSendIntervalMillis(interval.as(Duration.Magnitude.MILLI));
        }

    /**
     * Set the time to wait for the sending Federation InvocationService to become available
     *
     * @param timeout The time to wait for the sending Federation InvocationService
     *                to become available
     */
    @Injectable
    public void setSendTimeout(Seconds timeout)
        {
        m_deps.setSendTimeoutMillis(timeout.as(Duration.Magnitude.MILLI));
        }

    /**
     * Set the latitude and longitude of this participant
     *
     * @param sGeoIp The GeoIp details for this participant
     */
    @Injectable
    public void setGeoIp(String sGeoIp)
        {
        m_deps.setGeoIp(sGeoIp);
        }

    /**
     * Set the maximum bandwidth that Federation should use for sending data
     * to this participant
     *
     * @param nMBytesPerSecs maximum bandwidth
     */
    @Injectable
    public void setMaxBandwidth(int nMBytesPerSecs)
        {
        m_deps.setMaxBandwidth(nMBytesPerSecs);
        }

    /**
     * Set the ID of this Participant
     *
     * @param nId The ID of the Participant
     */
    public void setId(int nId)
        {
        // Assigned by FederationBuilder from its counter just before realize, and only for
        // participants it keeps.
        m_deps.setId(nId);
        }

    /**
     * @return The Participant configuration
     */
    public Participant.DefaultDependencies getDeps()
        {
        return m_deps;
        }

    /**
     * Validate that this Participant is legal given the current configuration
     */
    protected void validate()
        {
        Base.checkNotNull(m_bldrAddressProvider, "Address provider");
        Base.checkNotNull(m_deps.getName(), "Participant name");
        }

    private Participant.DefaultDependencies m_deps = new Participant.DefaultDependencies();

    private ParameterizedBuilder<SocketAddressProvider> m_bldrAddressProvider;

    private String m_sAction;
    }
