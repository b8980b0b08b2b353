// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps a processor whose outcome is reported back instead of returned: the service runs
 * {@link #process} per entry, reports each result with {@link #onResult} or a failure with
 * {@link #onException}, then calls {@link #onComplete} once.
 */
public class AsynchronousProcessor
        implements InvocableMap.EntryProcessor
    {
    /**
     * Wrap the processor.
     *
     * @param processor     the processor to run
     * @param fFlowControl  flow control flag (accepted, not used)
     * @param nUnitOrderId  unit-of-order id (accepted, not used)
     */
    public AsynchronousProcessor(InvocableMap.EntryProcessor processor, boolean fFlowControl, int nUnitOrderId)
        {
        f_processor = processor;
        }

    /**
     * Run the wrapped processor against the entry.
     */
    @Override
    public Object process(InvocableMap.Entry entry)
        {
        return f_processor.process(entry);
        }

    /**
     * Record the result (the entry's value) for the entry's key.
     */
    public void onResult(Map.Entry entry)
        {
        ((Map) m_oResult).put(entry.getKey(), entry.getValue());
        }

    /**
     * Record a failure; the first one is kept.
     */
    public synchronized void onException(Throwable eReason)
        {
        if (m_eReason == null)
            {
            m_eReason = eReason;
            }
        }

    /**
     * Called once after the last result or failure; subclasses hand the outcome on.
     */
    public void onComplete()
        {
        }

    // ----- data members ---------------------------------------------------

    /**
     * The wrapped processor.
     */
    private final InvocableMap.EntryProcessor f_processor;

    /**
     * The results so far: a Map of key to result.
     */
    protected volatile Object m_oResult = Collections.synchronizedMap(new LinkedHashMap());

    /**
     * The first failure, or null.
     */
    protected volatile Throwable m_eReason;
    }
