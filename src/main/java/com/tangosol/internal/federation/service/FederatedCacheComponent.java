package com.tangosol.internal.federation.service;

import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.net.FederatedCacheService;
import com.tangosol.util.ObservableMap;

/**
 * An {@link FederatedCacheComponent} extends the {@link FederatedCacheService}
 * interface to support additional methods used internally by the implementation.
 *
 */
public interface FederatedCacheComponent
        extends FederatedCacheService
    {
    /**
     * Return the {@link FederatedCacheControl} for this service.
     *
     * @return the {@link FederatedCacheControl} for this service
     */
    public FederatedCacheControl getFederatedCacheControl();

    /**
     * Return the name of this service.
     *
     * @return the name of this service
     */
    public String getServiceName();

    /**
     * Return the version number for a specific partition.
     *
     * @param nPid  the partition ID
     *
     * @return the version number for a specific partition
     */
    public long getPartitionVersionCounter(int nPid);

    /**
     * Return the participant state map.
     *
     * @return the participant state map
     */
    public ObservableMap getParticipantStateMap();

    /**
     * Return {@code true} if this service owns the primary copy of the specified partition.
     *
     * @param nPid  the partition ID
     *
     * @return {@code true} if this service owns the primary copy of the specified partition
     */
    public boolean isPrimaryOwner(int nPid);

    /**
     * Return a {@link MessageBus} associated with the specified {@link EndPoint}.
     *
     * @param sAddress  an {@link EndPoint} address
     *
     * @return a {@link MessageBus} associated with the specified {@link EndPoint}
     */
    public MessageBus createMessageBus(String sAddress);

    /**
     * Return the {@link Depot} associated with the node containing this service.
     *
     * @return the {@link Depot} associated with the node containing this service
     */
    public Depot getDepot();

    /**
     * A convenience method to set the target number of units within the specified
     * cache on the current journal destination for the current journal cache.
     *
     * @param sCacheName  the name of the journal cache
     * @param nUnits  the target number of units
     */
    public void setJournalCacheHighUnits(String sCacheName, int nUnits);
    }
