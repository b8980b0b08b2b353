/*
 * Keeps track of which message-bus endpoint belongs to each federation participant, and which
 * protocol message factory to use for each endpoint. ensureEndPoint resolves a participant lazily:
 * it looks up the cache service name through the participant's remote name service, resolves the
 * returned string through the depot and connects the bus. registerEndPoint records the participant
 * and protocol version for an endpoint. markEndPointDisconnected swaps in sentinel values, so that
 * later getEndPoint and getMessageFactory calls raise DisconnectedException until ensureEndPoint
 * resolves the participant again. Three maps hold the shared state: participant to endpoint,
 * endpoint to participant, and endpoint to factory.
 */
package com.tangosol.internal.federation.service.bus;

import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NameService;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.net.messaging.Protocol.MessageFactory;
import com.tangosol.util.Base;
import com.tangosol.util.SegmentedConcurrentMap;

import java.net.ConnectException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EndPointManager
    {
    /**
     * The protocol is read from the control once here, and every message factory comes from it.
     */
    public EndPointManager(FederatedCacheControl control,
                           MessageBus bus, Depot depot)
        {
        f_control   = control;
        f_bus       = bus;
        f_depot     = depot;
        f_protocol  = control.getProtocol();
        }

    /**
     * Uses double-checked resolution: an unlocked read first, then a re-read under the per-key
     * lock of the SegmentedConcurrentMap, where -1 waits until the lock is obtained. Only one
     * thread per participant resolves and connects, and the others then see its result.
     */
    public EndPoint ensureEndPoint(String sParticipant)
        {
        EndPoint endpoint = f_mapEndPoint.get(sParticipant);

        // A missing entry and the disconnected sentinel both trigger a new lookup, which is how a
        // disconnected participant gets reconnected.
        if (endpoint == null || DISCONNECTED_ENDPOINT.equals(endpoint))
            {
            ((SegmentedConcurrentMap) f_mapEndPoint).lock(sParticipant, -1);
            try
                {
                // Re-read under the lock, so a thread that waited behind another resolver reuses
                // the endpoint already stored instead of connecting a second time.
                endpoint = f_mapEndPoint.get(sParticipant);

                if (endpoint == null || DISCONNECTED_ENDPOINT.equals(endpoint))
                    {
                    ParameterizedBuilder<SocketAddressProvider> bldrSAP = getAddressProviderBuilder(sParticipant);
                    // A new remote name service is started for each resolution, and the finally
                    // block below shuts it down whether or not the lookup succeeds.
                    NameService service = NameServiceHelper.getRemoteNameService(CacheFactory.getCluster(), bldrSAP);
                    String sName = f_control.getCacheServiceName();
                    try
                        {
                        Object oAddr = service.lookup(sName);

                        // The participant must have bound the service name to a String address;
                        // anything else ends in a ConnectException, which is wrapped as a runtime
                        // exception below.
                        if (oAddr == null || !(oAddr instanceof String))
                            {
                            throw new ConnectException(String.format("Service %s could not be located at Federation " +
                                                                             "participant %s with address provider %s; ensure that the service is " +
                                                                             "configured", sName, sParticipant, bldrSAP));
                            }

                        String       sAddr = (String) service.lookup(sName);
                        endpoint = f_depot.resolveEndPoint(sAddr);

                        // No connect is made when the name resolves to this node's own bus
                        // endpoint.
                        if (!endpoint.equals(f_bus.getLocalEndPoint()))
                            {
                            f_bus.connect(endpoint);
                            }
                        // No message factory is stored here, so getMessageFactory for this
                        // endpoint throws IllegalStateException until registerEndPoint has run for
                        // it.
                        f_mapEndPoint.put(sParticipant, endpoint);
                        f_mapParticipant.put(endpoint, sParticipant);
                        }
                    catch (Exception e)
                        {
                        // The maps are left untouched on failure, so the next call tries the whole
                        // lookup again.
                        throw Base.ensureRuntimeException(e);
                        }
                    finally
                        {
                        service.shutdown();
                        }
                    }
                }
            finally
                {
                ((SegmentedConcurrentMap) f_mapEndPoint).unlock(sParticipant);
                }
            }

        return endpoint;
        }

    /**
     * Returns null for an endpoint that was never mapped, or for one that markEndPointDisconnected
     * has removed.
     */
    public String getParticipantName(EndPoint endpoint)
        {
        return f_mapParticipant.get(endpoint);
        }

    /**
     * The protocol version given here picks which version of the message factory is used for later
     * messages to this endpoint.
     */
    public void registerEndPoint(String sParticipant, EndPoint endpoint, int nVersion)
        {
        CacheFactory.log(String.format("Registering EndPoint %s for Participant %s with protocol version %d",
                                       endpoint, sParticipant, nVersion), 7);
        f_mapParticipant.put(endpoint, sParticipant);
        // Get the MessageFactory for the Protocol, using the specified version to determine the version of the
        // MessageFactory to return.
        f_mapMsgFactory.put(endpoint, f_protocol.getMessageFactory(nVersion));
        }

    /**
     * Scans the participant entries and replaces only the first entry holding this endpoint with
     * the sentinel, rather than removing it. This lets getEndPoint tell a disconnected participant
     * (exception) from an unknown one (null).
     */
    public void markEndPointDisconnected(EndPoint endpoint)
        {
        Set<Map.Entry<String, EndPoint>>      setEntries = f_mapEndPoint.entrySet();
        Iterator<Map.Entry<String, EndPoint>> iter       = setEntries.iterator();

        while (iter.hasNext())
            {
            Map.Entry<String, EndPoint> entry = iter.next();
            if (entry.getValue().equals(endpoint))
                {
                entry.setValue(DISCONNECTED_ENDPOINT);
                break;
                }
            }
        f_mapParticipant.remove(endpoint);
        // The endpoint keeps an entry with the sentinel factory, so getMessageFactory reports
        // DisconnectedException rather than the not-registered IllegalStateException.
        f_mapMsgFactory.put(endpoint, DISCONNECTED_ENDPOINT_FACTORY);
        }

    /**
     * Version 1 factory, not bound to any endpoint or negotiated version.
     */
    public MessageFactory getMessageFactory()
        {
        return f_protocol.getMessageFactory(1);
        }

    /**
     * Has three outcomes: a missing entry gives IllegalStateException, the sentinel gives
     * DisconnectedException, and otherwise the registered factory is returned.
     */
    public MessageFactory getMessageFactory(EndPoint endpoint)
        {
        MessageFactory factory = f_mapMsgFactory.get(endpoint);
        if (factory == null)
            throw new IllegalStateException("MessageFactory not registered for " + endpoint);
        else if (factory == DISCONNECTED_ENDPOINT_FACTORY)
            throw new DisconnectedException(String.format("EndPoint %s is disconnected", endpoint));
        return factory;
        }

    /**
     * An unknown participant gives IllegalStateException here, while a disconnected one already
     * throws DisconnectedException inside getEndPoint.
     */
    public MessageFactory getMessageFactory(String sParticipant)
        {
        EndPoint endpoint = getEndPoint(sParticipant);
        if (endpoint == null)
            throw new IllegalStateException("No EndPoint for participant " + sParticipant);
        return getMessageFactory(endpoint);
        }

    /**
     * Compares with the sentinel by identity; an unknown participant yields null, not an
     * exception.
     */
    public EndPoint getEndPoint(String sParticipant)
        {
        EndPoint ep = f_mapEndPoint.get(sParticipant);
        if (ep == DISCONNECTED_ENDPOINT)
            {
            throw new DisconnectedException(String.format("EndPoint for participant %s is disconnected",
                                                          sParticipant));
            }
        return ep;
        }

    /**
     * Diagnostic dump of both participant maps; the factory map is not included.
     */
    public String getVerboseState()
        {
        return String.format("EndPoint Manager%n----------------%nParticipant->EndPoint: %s%nEndPoint->Participant: %s%n",
                             f_mapEndPoint, f_mapParticipant);
        }

    /**
     * Expects Federation to know the participant, because the result of findParticipant is
     * dereferenced directly.
     */
    protected ParameterizedBuilder<SocketAddressProvider> getAddressProviderBuilder(String sParticipant)
        {
        return Federation.getInstance().findParticipant(sParticipant).getAddressProviderBuilder();
        }

    // ----- constants ------------------------------------------------------

    private static final EndPoint   DISCONNECTED_ENDPOINT = new EndPoint()
        {
        // Sentinel stored in the participant map in place of a disconnected endpoint; it has a
        // null canonical name and is recognised by identity in getEndPoint.
        public String getCanonicalName()
            {
            return null;
            }

        public String toString()
            {
            return "DISCONNECTED_ENDPOINT";
            }
        };

    /**
     * Sentinel factory for disconnected endpoints, recognised by identity in getMessageFactory;
     * every method throws UnsupportedOperationException.
     */
    private static final MessageFactory DISCONNECTED_ENDPOINT_FACTORY = new MessageFactory()
        {
        public Protocol getProtocol()
            {
            throw new UnsupportedOperationException();
            }

        public int getVersion()
            {
            throw new UnsupportedOperationException();
            }

        public Message createMessage(int id)
            {
            throw new UnsupportedOperationException();
            }
        };

    // ----- fields -----------------------------------------------------------

    private final FederatedCacheControl  f_control;
    /**
     * Turns the canonical address strings found in name services into endpoints.
     */
    private final Depot                  f_depot;
    private final MessageBus             f_bus;
    private final Protocol               f_protocol;

    /**
     * Participant to endpoint map; it must be a SegmentedConcurrentMap because ensureEndPoint
     * casts it to lock single keys.
     */
    private final Map<String, EndPoint>  f_mapEndPoint    = new SegmentedConcurrentMap();
    /**
     * Reverse map used to name the sender of incoming events; it is filled by ensureEndPoint and
     * registerEndPoint and cleared per endpoint on disconnect.
     */
    private final Map<EndPoint, String>  f_mapParticipant = new ConcurrentHashMap<EndPoint, String>();

    /**
     * Endpoint to factory map, filled by registerEndPoint and set to the sentinel on disconnect.
     */
    private final Map<EndPoint, MessageFactory> f_mapMsgFactory = new ConcurrentHashMap<EndPoint, MessageFactory>();
    }
