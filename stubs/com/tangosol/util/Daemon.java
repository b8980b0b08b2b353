// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

/**
 * A named daemon thread running {@link #run()}; {@link #stop()} asks it to end.
 */
public abstract class Daemon
        implements Runnable
    {
    /**
     * Create a daemon whose thread gets the name.
     */
    public Daemon(String sName)
        {
        f_sName = sName;
        }

    /**
     * Start a thread running {@link #run()} unless one is already alive.
     */
    public synchronized void start()
        {
        if (m_thread == null || !m_thread.isAlive())
            {
            m_fStopping = false;
            m_thread    = new Thread(this, f_sName);
            m_thread.setDaemon(true);
            m_thread.start();
            }
        }

    /**
     * Ask the daemon to stop: {@link #isStopping()} becomes true and the thread is interrupted
     * (unless it is the caller).
     */
    public synchronized void stop()
        {
        m_fStopping = true;
        if (m_thread != null && m_thread != Thread.currentThread())
            {
            m_thread.interrupt();
            }
        }

    /**
     * Return true once {@link #stop()} was called.
     */
    public boolean isStopping()
        {
        return m_fStopping;
        }

    /**
     * The daemon's work; it should return soon after {@link #isStopping()} becomes true.
     */
    public abstract void run();

    // ----- data members ---------------------------------------------------

    private final String f_sName;

    private Thread m_thread;

    private volatile boolean m_fStopping;
    }
