// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.io;

/**
 * An immutable sequence of bytes, e.g. one message on the bus.
 */
public class BufferSequence
    {
    /**
     * Construct a BufferSequence holding the given bytes (not copied).
     *
     * @param ab  the bytes
     */
    public BufferSequence(byte[] ab)
        {
        m_ab = ab;
        f_cb = ab.length;
        }

    /**
     * Return the number of bytes in this sequence.
     *
     * @return the length
     */
    public long getLength()
        {
        return f_cb;
        }

    /**
     * Return the bytes of this sequence.
     *
     * @return the bytes (not a copy)
     *
     * @throws IllegalStateException if the sequence was disposed
     */
    public byte[] toByteArray()
        {
        byte[] ab = m_ab;
        if (ab == null)
            {
            throw new IllegalStateException("BufferSequence was disposed");
            }
        return ab;
        }

    /**
     * Release the bytes; the length stays readable.
     */
    public void dispose()
        {
        m_ab = null;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The bytes, null once disposed.
     */
    private volatile byte[] m_ab;

    /**
     * The length.
     */
    private final int f_cb;
    }
