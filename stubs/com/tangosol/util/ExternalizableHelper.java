// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util;

import com.tangosol.io.ExternalizableLite;
import com.tangosol.io.ReadBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers of the stand-in's own binary format.
 * <p>
 * A value is a type tag followed by its data: null, String, Integer, Long,
 * Boolean, Binary, ExternalizableLite (class name + its own data), anything
 * else Serializable (Java serialization). A decorated value is
 * {@code T_DECO, count, (id, length, bytes)*, value}; reading a value skips
 * its decorations.
 */
public class ExternalizableHelper
    {
    // ----- Binary conversion ----------------------------------------------

    /**
     * Serialize an object into a Binary.
     *
     * @param o  the object (may be null)
     *
     * @return the Binary
     */
    public static Binary toBinary(Object o)
        {
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writeObject(new DataOutputStream(stream), o);
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("cannot serialize " + o, e);
            }
        }

    /**
     * Deserialize an object from a Binary, ignoring decorations.
     *
     * @param bin  the Binary
     *
     * @return the object
     */
    public static Object fromBinary(Binary bin)
        {
        try
            {
            return readObject(bin.getBufferInput());
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("cannot deserialize a Binary", e);
            }
        }

    // ----- decorations ----------------------------------------------------

    /**
     * Return the value with the decoration of the given id set (replaced if
     * present).
     *
     * @param buf     the (possibly decorated) value
     * @param nId     the decoration id (0..255)
     * @param bufDec  the decoration
     *
     * @return the decorated value
     */
    public static ReadBuffer decorate(ReadBuffer buf, int nId, ReadBuffer bufDec)
        {
        Map<Integer, byte[]> mapDeco = new TreeMap<>();
        byte[] abValue = split(buf.toBinary().m_ab, mapDeco);
        mapDeco.put(nId, bufDec.toBinary().m_ab);
        try
            {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream      out    = new DataOutputStream(stream);
            out.writeByte(T_DECO);
            out.writeInt(mapDeco.size());
            for (Map.Entry<Integer, byte[]> entry : mapDeco.entrySet())
                {
                out.writeByte(entry.getKey());
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
                }
            out.write(abValue);
            return new Binary(stream.toByteArray());
            }
        catch (IOException e)
            {
            throw new IllegalStateException(e);
            }
        }

    /**
     * Return the decoration of the given id.
     *
     * @param buf  the (possibly decorated) value
     * @param nId  the decoration id
     *
     * @return the decoration, or null if absent
     */
    public static ReadBuffer getDecoration(ReadBuffer buf, int nId)
        {
        Map<Integer, byte[]> mapDeco = new TreeMap<>();
        split(buf.toBinary().m_ab, mapDeco);
        byte[] ab = mapDeco.get(nId);
        return ab == null ? null : new Binary(ab);
        }

    /**
     * Return the value without its decorations.
     *
     * @param bin  the (possibly decorated) value
     *
     * @return the plain value
     */
    public static Binary getUndecorated(Binary bin)
        {
        byte[] ab = split(bin.m_ab, new TreeMap<>());
        return ab == bin.m_ab ? bin : new Binary(ab);
        }

    /**
     * Split a value into its decorations (added to the map) and plain bytes.
     *
     * @param ab       the (possibly decorated) value
     * @param mapDeco  receives the decorations by id
     *
     * @return the plain value (the same array if not decorated)
     */
    private static byte[] split(byte[] ab, Map<Integer, byte[]> mapDeco)
        {
        if (ab.length == 0 || ab[0] != T_DECO)
            {
            return ab;
            }
        try
            {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ab, 1, ab.length - 1));
            for (int i = 0, c = in.readInt(); i < c; i++)
                {
                int    nId   = in.readUnsignedByte();
                byte[] abDec = new byte[in.readInt()];
                in.readFully(abDec);
                mapDeco.put(nId, abDec);
                }
            return in.readAllBytes();
            }
        catch (IOException e)
            {
            throw new IllegalArgumentException("malformed decorated value", e);
            }
        }

    // ----- objects --------------------------------------------------------

    /**
     * Write an object (tag and data).
     *
     * @param out  the stream
     * @param o    the object (may be null)
     *
     * @throws IOException on a write error
     */
    public static void writeObject(DataOutput out, Object o)
            throws IOException
        {
        if (o == null)
            {
            out.writeByte(T_NULL);
            }
        else if (o instanceof String)
            {
            out.writeByte(T_STRING);
            writeSafeUTF(out, (String) o);
            }
        else if (o instanceof Integer)
            {
            out.writeByte(T_INT);
            out.writeInt((Integer) o);
            }
        else if (o instanceof Long)
            {
            out.writeByte(T_LONG);
            out.writeLong((Long) o);
            }
        else if (o instanceof Boolean)
            {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) o);
            }
        else if (o instanceof Binary)
            {
            out.writeByte(T_BINARY);
            Binary.writeExternal(out, (Binary) o);
            }
        else if (o instanceof ExternalizableLite)
            {
            out.writeByte(T_XLITE);
            writeExternalizableLite(out, (ExternalizableLite) o);
            }
        else if (o instanceof Serializable)
            {
            out.writeByte(T_SERIAL);
            byte[] ab;
            try
                {
                ab = serialize(o);
                }
            catch (NotSerializableException e)
                {
                if (!(o instanceof Throwable))
                    {
                    throw e;
                    }
                // a Throwable carrying unserializable state travels as its description
                RuntimeException eCopy = new RuntimeException(o.toString());
                eCopy.setStackTrace(((Throwable) o).getStackTrace());
                ab = serialize(eCopy);
                }
            out.writeInt(ab.length);
            out.write(ab);
            }
        else
            {
            throw new NotSerializableException(o.getClass().getName());
            }
        }

    /**
     * Read an object written by {@link #writeObject}.
     *
     * @param in  the stream
     *
     * @return the object (may be null)
     *
     * @throws IOException on a read error
     */
    public static Object readObject(DataInput in)
            throws IOException
        {
        return readObject(in, null);
        }

    /**
     * Read an object written by {@link #writeObject}, loading classes with the
     * given loader (null: the context loader).
     */
    private static Object readObject(DataInput in, ClassLoader loader)
            throws IOException
        {
        int nType = in.readUnsignedByte();
        switch (nType)
            {
            case T_NULL:
                return null;
            case T_STRING:
                return readSafeUTF(in);
            case T_INT:
                return in.readInt();
            case T_LONG:
                return in.readLong();
            case T_BOOLEAN:
                return in.readBoolean();
            case T_BINARY:
                Binary bin = new Binary();
                bin.readExternal(in);
                return bin;
            case T_XLITE:
                return readExternalizableLite(in, loader);
            case T_SERIAL:
                byte[] ab = new byte[in.readInt()];
                in.readFully(ab);
                ClassLoader loaderUse = loader(loader);
                try (ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(ab))
                        {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException
                            {
                            return Class.forName(desc.getName(), false, loaderUse);
                            }
                        })
                    {
                    return stream.readObject();
                    }
                catch (ClassNotFoundException e)
                    {
                    throw new IOException(e);
                    }
            case T_DECO:
                for (int i = 0, c = in.readInt(); i < c; i++)
                    {
                    in.readUnsignedByte();
                    in.skipBytes(in.readInt());
                    }
                return readObject(in, loader);
            default:
                throw new IOException("unknown type tag " + nType);
            }
        }

    /**
     * Write an ExternalizableLite (class name, then its own data).
     *
     * @param out  the stream
     * @param o    the object (may be null)
     *
     * @throws IOException on a write error
     */
    public static void writeExternalizableLite(DataOutput out, ExternalizableLite o)
            throws IOException
        {
        writeSafeUTF(out, o == null ? null : o.getClass().getName());
        if (o != null)
            {
            o.writeExternal(out);
            }
        }

    /**
     * Read an ExternalizableLite written by {@link #writeExternalizableLite}.
     *
     * @param in  the stream
     *
     * @return the object (may be null)
     *
     * @throws IOException on a read error
     */
    public static ExternalizableLite readExternalizableLite(DataInput in)
            throws IOException
        {
        return readExternalizableLite(in, null);
        }

    private static ExternalizableLite readExternalizableLite(DataInput in, ClassLoader loader)
            throws IOException
        {
        String sClass = readSafeUTF(in);
        if (sClass == null)
            {
            return null;
            }
        ExternalizableLite o;
        try
            {
            Constructor<?> ctor =
                    Class.forName(sClass, true, loader(loader)).getDeclaredConstructor();
            ctor.setAccessible(true);
            o = (ExternalizableLite) ctor.newInstance();
            }
        catch (ReflectiveOperationException e)
            {
            throw new IOException("cannot instantiate " + sClass, e);
            }
        o.readExternal(in);
        return o;
        }

    // ----- collections ----------------------------------------------------

    /**
     * Write a collection (size, then each element as an object).
     *
     * @param out  the stream
     * @param col  the collection
     *
     * @throws IOException on a write error
     */
    public static void writeCollection(DataOutput out, Collection col)
            throws IOException
        {
        out.writeInt(col.size());
        for (Object o : col)
            {
            writeObject(out, o);
            }
        }

    /**
     * Read the elements written by {@link #writeCollection} into a collection.
     *
     * @param in      the stream
     * @param col     receives the elements
     * @param loader  the class loader (null: the context loader)
     *
     * @return the number of elements read
     *
     * @throws IOException on a read error
     */
    public static int readCollection(DataInput in, Collection col, ClassLoader loader)
            throws IOException
        {
        int c = in.readInt();
        for (int i = 0; i < c; i++)
            {
            col.add(readObject(in, loader));
            }
        return c;
        }

    /**
     * Write a map (size, then each key and value as objects).
     *
     * @param out  the stream
     * @param map  the map
     *
     * @throws IOException on a write error
     */
    public static void writeMap(DataOutput out, Map map)
            throws IOException
        {
        out.writeInt(map.size());
        for (Object o : map.entrySet())
            {
            Map.Entry entry = (Map.Entry) o;
            writeObject(out, entry.getKey());
            writeObject(out, entry.getValue());
            }
        }

    /**
     * Read the entries written by {@link #writeMap} into a map.
     *
     * @param in      the stream
     * @param map     receives the entries
     * @param loader  the class loader (null: the context loader)
     *
     * @return the number of entries read
     *
     * @throws IOException on a read error
     */
    public static int readMap(DataInput in, Map map, ClassLoader loader)
            throws IOException
        {
        int c = in.readInt();
        for (int i = 0; i < c; i++)
            {
            map.put(readObject(in, loader), readObject(in, loader));
            }
        return c;
        }

    // ----- primitives and strings -----------------------------------------

    /**
     * Write a long.
     *
     * @param out  the stream
     * @param l    the value
     *
     * @throws IOException on a write error
     */
    public static void writeLong(DataOutput out, long l)
            throws IOException
        {
        out.writeLong(l);
        }

    /**
     * Read a long written by {@link #writeLong}.
     *
     * @param in  the stream
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    public static long readLong(DataInput in)
            throws IOException
        {
        return in.readLong();
        }

    /**
     * Write a string of any length, or null.
     *
     * @param out  the stream
     * @param s    the string (may be null)
     *
     * @throws IOException on a write error
     */
    public static void writeSafeUTF(DataOutput out, String s)
            throws IOException
        {
        if (s == null)
            {
            out.writeInt(-1);
            }
        else
            {
            byte[] ab = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(ab.length);
            out.write(ab);
            }
        }

    /**
     * Read a string written by {@link #writeSafeUTF}.
     *
     * @param in  the stream
     *
     * @return the string (may be null)
     *
     * @throws IOException on a read error
     */
    public static String readSafeUTF(DataInput in)
            throws IOException
        {
        int cb = in.readInt();
        if (cb < 0)
            {
            return null;
            }
        byte[] ab = new byte[cb];
        in.readFully(ab);
        return new String(ab, StandardCharsets.UTF_8);
        }

    /**
     * Write a string (same format as {@link #writeSafeUTF}).
     *
     * @param out  the stream
     * @param s    the string (may be null)
     *
     * @throws IOException on a write error
     */
    public static void writeUTF(DataOutput out, String s)
            throws IOException
        {
        writeSafeUTF(out, s);
        }

    /**
     * Read a string written by {@link #writeUTF}.
     *
     * @param in  the stream
     *
     * @return the string (may be null)
     *
     * @throws IOException on a read error
     */
    public static String readUTF(DataInput in)
            throws IOException
        {
        return readSafeUTF(in);
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Java-serialize an object.
     */
    private static byte[] serialize(Object o)
            throws IOException
        {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(stream))
            {
            out.writeObject(o);
            }
        return stream.toByteArray();
        }

    /**
     * Return the given loader, else the context loader, else this class's.
     */
    private static ClassLoader loader(ClassLoader loader)
        {
        if (loader == null)
            {
            loader = Thread.currentThread().getContextClassLoader();
            }
        return loader == null ? ExternalizableHelper.class.getClassLoader() : loader;
        }

    // ----- constants ------------------------------------------------------

    /**
     * Type tags.
     */
    private static final int T_NULL = 0, T_STRING = 1, T_INT = 2, T_LONG = 3, T_BOOLEAN = 4,
                             T_BINARY = 5, T_XLITE = 6, T_SERIAL = 7, T_DECO = 0x44;
    }
