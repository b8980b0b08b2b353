/*
 * Builds participant B's cache factory in this JVM from a B config and applies a record from A by
 * invoking an ApplyProcessor on the Ack cache. The first apply is ACCEPTED and writes the value
 * into the fed cache. Invoking the same processor again is SKIPPED and leaves a later local value
 * in place.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.coherence.component.net.Cluster;
import com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService.PartitionedCache;
import com.tangosol.coherence.config.builder.federation.FederationBuilder;
import com.tangosol.config.xml.XmlInjector;
import com.tangosol.internal.federation.StartedParticipant;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.protocol.ReplicateAckMessage;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.ExtensibleConfigurableCacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The apply of a replicated record at participant B, run in this JVM as the start runs it.
 */
public class ApplyProcessorTest
    {
    @Test
    public void aBatchTheReceiverAlreadyAppliedIsSkipped()
            throws Exception
        {
        Element xml;
        try (InputStream in = Files.newInputStream(StartedParticipant.config("B",
                Map.of("A", StartedParticipant.freePort(), "B", StartedParticipant.freePort()))))
            {
            xml = XmlHelper.parse(in);
            }
        // The cluster is named B, the local name in the parsed config, before the federation is
        // realized from that config.
        Cluster cluster = (Cluster) CacheFactory.getCluster();
        cluster.setClusterName("B");
        XmlInjector.inject(new FederationBuilder(), XmlInjector.getChild(xml, "federation-config")).realizeFederation();
        ExtensibleConfigurableCacheFactory eccf = new ExtensibleConfigurableCacheFactory(xml);
        try
            {
            ClassLoader loader = getClass().getClassLoader();
            NamedCache  cache  = eccf.ensureCache("fed", loader);
            NamedCache  ack    = eccf.ensureCache("FederatedPartitionedCache$Ack", loader);
            Binary      binKey = ExternalizableHelper.toBinary("k");
            // The key's partition in the federated service is used both for the record's
            // partition-aware id and for the Ack key.
            int         nPid   = ((PartitionedCache) cluster.ensureService("FederatedPartitionedCache", "FederatedCache"))
                                        .getKeyPartition(binKey);

            // The value is decorated with source A, not a delete, and 0L, as
            // JournalRecordHelperTest builds its records.
            JournalRecordHelper helper = new JournalRecordHelper("A");
            JournalRecordEntry  entry  = new JournalRecordEntry("fed", binKey,
                    helper.decorateBinary(ExternalizableHelper.toBinary("v1"), "A", false, 0L), null, null, "A");
            entry.setDestCacheName("fed");
            // The record carries id 1 in that partition; the same processor instance is invoked
            // twice below.
            ApplyProcessor processor = new ApplyProcessor(new PartitionAwareLong(nPid, 1L),
                    helper.instantiateJournalRecord(Set.of(entry)), "A", new PartitionStreamId());
            AckKey key = new AckKey(nPid, "A", nPid);

            // The Ack cache entry is keyed by partition and source, so both invocations target the
            // same entry.
            assertEquals(ReplicateAckMessage.Action.ACCEPTED, ((ApplyProcessor.Result) ack.invoke(key, processor)).getAction());
            assertEquals("v1", cache.get("k"));

            // This local put overwrites v1, so if the second apply were not skipped the value
            // would change back.
            cache.put("k", "local");
            assertEquals(ReplicateAckMessage.Action.SKIPPED, ((ApplyProcessor.Result) ack.invoke(key, processor)).getAction());
            assertEquals("local", cache.get("k"));
            }
        finally
            {
            // Shutting the factory down in finally releases the services even if an assertion
            // fails.
            eccf.shutdown();
            }
        }
    }
