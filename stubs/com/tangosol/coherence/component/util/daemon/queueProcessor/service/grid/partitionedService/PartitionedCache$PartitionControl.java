// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The control of one partition; the stand-in keeps its version counter, which stays at 1 as the
 * partition never moves.
 */
public class PartitionedCache$PartitionControl
        extends Component
    {
    public PartitionedCache$PartitionControl(String sName, Component parent, boolean fInit)
        {
        super(sName, parent, fInit);
        }

    public static Class get_CLASS()
        {
        return PartitionedCache$PartitionControl.class;
        }

    public AtomicLong getVersionCounter()
        {
        return f_atomicVersion;
        }

    private final AtomicLong f_atomicVersion = new AtomicLong(1L);
    }
