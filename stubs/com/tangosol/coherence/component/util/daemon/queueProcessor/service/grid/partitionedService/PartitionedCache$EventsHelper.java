// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;
import com.tangosol.net.events.EventDispatcher;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.util.ImmutableArrayList;

/**
 * Registers the service's event dispatchers: one for the service (transactions and transfers)
 * and one for each storage (entries).
 */
public class PartitionedCache$EventsHelper
        extends Component
    {
    public PartitionedCache$EventsHelper(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public static Class get_CLASS()
        {
        return PartitionedCache$EventsHelper.class;
        }

    /**
     * @return the dispatcher of the service's transaction and transfer events
     */
    public EventDispatcher getServiceDispatcher()
        {
        return f_dispatcher;
        }

    /**
     * Register the service's dispatcher; the stand-in's is always in place.
     */
    public void registerServiceDispatcher()
        {
        }

    /**
     * Register a storage's dispatcher; the stand-in's is always in place.
     *
     * @param storage  the storage
     */
    public void registerStorageDispatcher(PartitionedCache$Storage storage)
        {
        }

    private final PartitionedCache.Dispatcher f_dispatcher = new PartitionedCache.Dispatcher(new ImmutableArrayList(
            new Enum[] {TransactionEvent.Type.COMMITTING, TransferEvent.Type.ARRIVED}));
    }
