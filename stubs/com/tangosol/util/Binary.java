// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WrapperBufferInput;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * An immutable run of bytes, equal to any other Binary with the same bytes.
 */
public class Binary
        implements ReadBuffer
    {
    /**
     * Construct an empty Binary (to be filled by {@link #readExternal}).
     */
    public Binary()
        {
        this(new byte[0]);
        }

    /**
     * Construct a Binary holding the given bytes (not copied).
     *
     * @param ab  the bytes
     */
    Binary(byte[] ab)
        {
        m_ab = ab;
        }

    // ----- ReadBuffer methods ---------------------------------------------

    @Override
    public int length()
        {
        return m_ab.length;
        }

    @Override
    public BufferInput getBufferInput()
        {
        return new WrapperBufferInput(new DataInputStream(new ByteArrayInputStream(m_ab)));
        }

    @Override
    public ReadBuffer getReadBuffer(int of, int cb)
        {
        if (of < 0 || cb < 0 || of + cb > m_ab.length)
            {
            throw new IndexOutOfBoundsException("of=" + of + ", cb=" + cb + ", length=" + m_ab.length);
            }
        return new Binary(Arrays.copyOfRange(m_ab, of, of + cb));
        }

    @Override
    public Binary toBinary()
        {
        return this;
        }

    // ----- serialization --------------------------------------------------

    /**
     * Read the contents of this Binary (length, then bytes) from the stream;
     * to be used on a freshly constructed Binary only.
     *
     * @param in  the stream
     *
     * @throws IOException on a read error
     */
    public void readExternal(DataInput in)
            throws IOException
        {
        byte[] ab = new byte[in.readInt()];
        in.readFully(ab);
        m_ab = ab;
        }

    /**
     * Write the given buffer (length, then bytes) to the stream.
     *
     * @param out  the stream
     * @param buf  the buffer
     *
     * @throws IOException on a write error
     */
    public static void writeExternal(DataOutput out, ReadBuffer buf)
            throws IOException
        {
        byte[] ab = buf.toBinary().m_ab;
        out.writeInt(ab.length);
        out.write(ab);
        }

    // ----- Object methods -------------------------------------------------

    @Override
    public boolean equals(Object o)
        {
        return o instanceof Binary && Arrays.equals(m_ab, ((Binary) o).m_ab);
        }

    @Override
    public int hashCode()
        {
        return Arrays.hashCode(m_ab);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The bytes; never changed once set.
     */
    byte[] m_ab;
    }
