// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.util.daemon.queueProcessor.service.grid.partitionedService;

import com.tangosol.coherence.Component;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The control state of one partition of the service.
 */
public class PartitionedCache$PartitionControl
        extends Component
    {
    /**
     * Construct the control; its parent is the service.
     */
    public PartitionedCache$PartitionControl(String sName, Component compParent, boolean fInit)
        {
        super(sName, compParent, fInit);
        }

    /**
     * Return the counter of the partition's version, which starts at 0.
     */
    public AtomicLong getVersionCounter()
        {
        return f_atomicVersion;
        }

    /**
     * Return this class.
     */
    public static Class get_CLASS()
        {
        return PartitionedCache$PartitionControl.class;
        }

    /**
     * The version counter.
     */
    private final AtomicLong f_atomicVersion = new AtomicLong();
    }
