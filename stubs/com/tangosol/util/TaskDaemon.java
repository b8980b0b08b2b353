// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import com.tangosol.net.CacheFactory;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A daemon that runs tasks one at a time on its thread, in the order they fall due.
 */
public class TaskDaemon
        extends Daemon
    {
    /**
     * Create a task daemon whose thread gets the name.
     */
    public TaskDaemon(String sName)
        {
        super(sName);
        }

    /**
     * Run the task as soon as possible.
     */
    public void executeTask(Runnable task)
        {
        f_queue.add(new Task(task, 0L));
        }

    /**
     * Run the task every cInterval millis, the first time after one interval.
     */
    public void executePeriodicTask(Runnable task, long cInterval)
        {
        f_queue.add(new Task(task, Math.max(1L, cInterval)));
        }

    /**
     * Stop the daemon; if fFlushPending, the tasks already due run first, else they are dropped.
     */
    public void stop(boolean fFlushPending)
        {
        if (fFlushPending)
            {
            executeTask(this::stop);
            }
        else
            {
            f_queue.clear();
            stop();
            }
        }

    @Override
    public void run()
        {
        while (!isStopping())
            {
            Task task;
            try
                {
                task = f_queue.take();
                }
            catch (InterruptedException e)
                {
                return;
                }
            try
                {
                task.f_runnable.run();
                }
            catch (Throwable e)
                {
                CacheFactory.log("Task failed on daemon: " + Base.printStackTrace(e), 1);
                }
            if (task.f_cPeriod > 0L && !isStopping())
                {
                f_queue.add(new Task(task.f_runnable, task.f_cPeriod));
                }
            }
        }

    // ----- inner class: Task ----------------------------------------------

    /**
     * A task with the time it falls due; ties keep submission order.
     */
    private static class Task
            implements Delayed
        {
        Task(Runnable runnable, long cPeriod)
            {
            f_runnable = runnable;
            f_cPeriod  = cPeriod;
            f_ldtDue   = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(cPeriod);
            f_nSeq     = s_atomicSeq.incrementAndGet();
            }

        public long getDelay(TimeUnit unit)
            {
            return unit.convert(f_ldtDue - System.nanoTime(), TimeUnit.NANOSECONDS);
            }

        public int compareTo(Delayed o)
            {
            Task that = (Task) o;
            int  n    = Long.compare(f_ldtDue - that.f_ldtDue, 0L);
            return n == 0 ? Long.compare(f_nSeq, that.f_nSeq) : n;
            }

        private final Runnable f_runnable;
        private final long     f_cPeriod;
        private final long     f_ldtDue;
        private final long     f_nSeq;
        }

    // ----- data members ---------------------------------------------------

    private static final AtomicLong s_atomicSeq = new AtomicLong();

    private final DelayQueue<Task> f_queue = new DelayQueue<>();
    }
