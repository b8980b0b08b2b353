package com.tangosol.internal.federation.util;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * A streaming estimate of percentiles of values in a range: the range is split into equal
 * buckets that count the values, so the estimate of a percentile is the upper bound of the
 * bucket that holds it. Values above the range count in a last bucket whose upper bound is the
 * largest value seen.
 */
public class StreamingPercentiles
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a StreamingPercentiles over the given range.
     *
     * @param lLow   the lowest value expected
     * @param lHigh  the highest value expected
     */
    public StreamingPercentiles(long lLow, long lHigh)
        {
        f_lLow   = lLow;
        f_lWidth = Math.max(1L, (lHigh - lLow + BUCKETS - 1) / BUCKETS);
        f_aCount = new AtomicLongArray(BUCKETS + 1);
        }

    // ----- StreamingPercentiles methods -----------------------------------

    /**
     * Count one value.
     *
     * @param lValue  the value
     */
    public void incrementCount(long lValue)
        {
        long lBucket = Math.max(0L, lValue - f_lLow) / f_lWidth;
        f_aCount.incrementAndGet((int) Math.min(lBucket, BUCKETS));
        synchronized (this)
            {
            m_lMax = Math.max(m_lMax, lValue);
            }
        }

    /**
     * Forget every value counted.
     */
    public synchronized void reset()
        {
        for (int i = 0; i <= BUCKETS; i++)
            {
            f_aCount.set(i, 0L);
            }
        m_lMax = f_lLow;
        }

    /**
     * Return the upper bound of the given percentile of the values counted.
     *
     * @param nPercentile  the percentile, 0 to 100
     *
     * @return the upper bound of the bucket holding that percentile, or the low end of the
     *         range if nothing was counted
     */
    public synchronized long getPercentileUpperbound(int nPercentile)
        {
        long cTotal = 0L;
        for (int i = 0; i <= BUCKETS; i++)
            {
            cTotal += f_aCount.get(i);
            }

        long cWanted = (cTotal * nPercentile + 99) / 100;
        long cSeen   = 0L;
        for (int i = 0; i < BUCKETS && cTotal > 0; i++)
            {
            cSeen += f_aCount.get(i);
            if (cSeen >= cWanted)
                {
                return f_lLow + (i + 1) * f_lWidth;
                }
            }
        return cTotal == 0 ? f_lLow : m_lMax;
        }

    // ----- constants and data members -------------------------------------

    /**
     * The number of buckets within the range.
     */
    private static final int BUCKETS = 100;

    private final long f_lLow;

    private final long f_lWidth;

    private final AtomicLongArray f_aCount;

    private long m_lMax;
    }
