package com.tangosol.internal.federation.topology;

import com.tangosol.net.management.annotation.Description;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Read-only mbean to inspect cluster topologies
 */
@Description("Topology defined for Federation")
public interface TopologyMBean
    {
    /**
     * Return the names of the caches using this topology
     *
     * @return the names of the caches using this topology
     */
    @Description("Return the names of the caches using this topology")
    Collection<String> getCacheNames();

    /**
     * Return the map of roles and the participants in that role
     *
     * @return the map of roles and the participants in that role
     */
    @Description("Return the map of roles and the participants in that role")
    Map<String, Set<String>> getRoleParticipants();

    /**
     * Return the topology type
     *
     * @return the topology type
     */
    @Description("Return the topology type")
    String getTopologyType();
    }
