// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe map with reentrant per-key locks (a key may be locked whether or not it is present).
 */
public class SegmentedConcurrentMap
        extends ConcurrentHashMap
    {
    /**
     * Lock the key for the calling thread.
     *
     * @param oKey   the key
     * @param cWait  millis to wait; negative waits for ever, 0 only tries
     *
     * @return true if the lock was acquired
     */
    public boolean lock(Object oKey, long cWait)
        {
        ReentrantLock lock = f_mapLock.computeIfAbsent(oKey, k -> new ReentrantLock());
        if (cWait < 0)
            {
            lock.lock();
            return true;
            }
        try
            {
            return lock.tryLock(cWait, TimeUnit.MILLISECONDS);
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            return false;
            }
        }

    /**
     * Release one hold of the calling thread on the key's lock.
     *
     * @return true if the calling thread held the lock
     */
    public boolean unlock(Object oKey)
        {
        ReentrantLock lock = f_mapLock.get(oKey);
        if (lock == null || !lock.isHeldByCurrentThread())
            {
            return false;
            }
        lock.unlock();
        return true;
        }

    /**
     * The locks by key.
     */
    private final ConcurrentHashMap<Object, ReentrantLock> f_mapLock = new ConcurrentHashMap<>();
    }
