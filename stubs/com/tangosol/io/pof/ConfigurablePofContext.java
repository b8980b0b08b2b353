// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import com.tangosol.io.ReadBuffer;
import com.tangosol.io.WriteBuffer;
import com.tangosol.run.xml.XmlElement;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@link PofContext} configured by a {@code <pof-config>} element, writing
 * the stand-in's own tagged format.
 * <p>
 * A value is a tag followed by its data: null; a user type (type id, then
 * {@code (index, value)} pairs ended by -1, so readers skip indexes they do
 * not know); a list, set or map (size, then the elements); or any other
 * object in {@link ExternalizableHelper}'s format. User types are read with
 * their configured {@code <serializer>} (a class with a {@code (Class)}
 * constructor, e.g. {@link EnumPofSerializer}), else as {@link PortableObject}s
 * created by their no-arg constructor.
 */
public class ConfigurablePofContext
        implements PofContext
    {
    /**
     * Construct a context from a {@code <pof-config>} element.
     *
     * @param xml  the configuration
     */
    public ConfigurablePofContext(XmlElement xml)
        {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            {
            loader = ConfigurablePofContext.class.getClassLoader();
            }
        for (Object oType : xml.getElement("user-type-list").getElementList())
            {
            XmlElement xmlType = (XmlElement) oType;
            if (!"user-type".equals(xmlType.getName()))
                {
                continue;
                }
            int        nTypeId = Integer.parseInt(xmlType.getElement("type-id").getString().trim());
            String     sClass  = xmlType.getElement("class-name").getString().trim();
            XmlElement xmlSer  = xmlType.getElement("serializer");
            try
                {
                Class<?>      clz = Class.forName(sClass, false, loader);
                PofSerializer serializer;
                if (xmlSer == null)
                    {
                    serializer = new PortableSerializer(clz);
                    }
                else
                    {
                    String sSer = xmlSer.getElement("class-name").getString().trim();
                    serializer  = (PofSerializer) Class.forName(sSer, true, loader)
                            .getConstructor(Class.class).newInstance(clz);
                    }
                f_mapClass.put(nTypeId, clz);
                f_mapTypeId.put(clz, nTypeId);
                f_mapSerializer.put(nTypeId, serializer);
                }
            catch (ReflectiveOperationException e)
                {
                throw new IllegalArgumentException("cannot configure POF user type " + nTypeId + ": " + sClass, e);
                }
            }
        }

    // ----- PofContext methods ---------------------------------------------

    @Override
    public PofSerializer getPofSerializer(int nTypeId)
        {
        getClass(nTypeId);
        return f_mapSerializer.get(nTypeId);
        }

    @Override
    public int getUserTypeIdentifier(Object o)
        {
        return getUserTypeIdentifier(classOf(o));
        }

    @Override
    public int getUserTypeIdentifier(Class clz)
        {
        Integer nTypeId = f_mapTypeId.get(clz);
        if (nTypeId == null)
            {
            throw new IllegalArgumentException("not a POF user type: " + clz);
            }
        return nTypeId;
        }

    @Override
    public int getUserTypeIdentifier(String sClass)
        {
        for (Map.Entry<Class<?>, Integer> entry : f_mapTypeId.entrySet())
            {
            if (entry.getKey().getName().equals(sClass))
                {
                return entry.getValue();
                }
            }
        throw new IllegalArgumentException("not a POF user type: " + sClass);
        }

    @Override
    public String getClassName(int nTypeId)
        {
        return getClass(nTypeId).getName();
        }

    @Override
    public Class getClass(int nTypeId)
        {
        Class<?> clz = f_mapClass.get(nTypeId);
        if (clz == null)
            {
            throw new IllegalArgumentException("unknown POF user type id " + nTypeId);
            }
        return clz;
        }

    @Override
    public boolean isUserType(Object o)
        {
        return o != null && isUserType(classOf(o));
        }

    @Override
    public boolean isUserType(Class clz)
        {
        return f_mapTypeId.containsKey(clz);
        }

    @Override
    public boolean isUserType(String sClass)
        {
        return f_mapTypeId.keySet().stream().anyMatch(clz -> clz.getName().equals(sClass));
        }

    // ----- Serializer methods ---------------------------------------------

    @Override
    public void serialize(WriteBuffer.BufferOutput out, Object o)
            throws IOException
        {
        writeValue(out, o);
        }

    @Override
    public Object deserialize(ReadBuffer.BufferInput in)
            throws IOException
        {
        return readValue(in);
        }

    // ----- internal -------------------------------------------------------

    /**
     * Return the class a user type is registered under (an enum constant's
     * enum class).
     */
    private static Class<?> classOf(Object o)
        {
        return o instanceof Enum ? ((Enum<?>) o).getDeclaringClass() : o.getClass();
        }

    /**
     * Write a value (tag and data).
     */
    private void writeValue(DataOutput out, Object o)
            throws IOException
        {
        Integer nTypeId = o == null ? null : f_mapTypeId.get(classOf(o));
        if (o == null)
            {
            out.writeByte(T_NULL);
            }
        else if (nTypeId != null)
            {
            out.writeByte(T_USER);
            out.writeInt(nTypeId);
            // Only a negative property index is rejected here; properties written out of order or
            // with a repeated index are accepted, whereas Coherence's POF writer requires strictly
            // increasing property indexes within a user type.
            f_mapSerializer.get(nTypeId).serialize(new PropertyWriter(out), o);
            out.writeInt(-1);
            }
        else if (o instanceof Map)
            {
            out.writeByte(T_MAP);
            out.writeInt(((Map<?, ?>) o).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet())
                {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
                }
            }
        else if (o instanceof Collection)
            {
            out.writeByte(o instanceof Set ? T_SET : T_LIST);
            out.writeInt(((Collection<?>) o).size());
            for (Object oElement : (Collection<?>) o)
                {
                writeValue(out, oElement);
                }
            }
        else
            {
            // An unregistered class that is neither a map nor a collection is still written here
            // through ExternalizableHelper, whereas Coherence's POF serializer rejects a class
            // that is not a user type and has no built-in POF type.
            out.writeByte(T_OTHER);
            ExternalizableHelper.writeObject(out, o);
            }
        }

    /**
     * Read a value written by {@link #writeValue}.
     */
    private Object readValue(DataInput in)
            throws IOException
        {
        int nTag = in.readUnsignedByte();
        switch (nTag)
            {
            case T_NULL:
                return null;
            case T_USER:
                int                  nTypeId  = in.readInt();
                Map<Integer, Object> mapProps = new HashMap<>();
                for (int iProp = in.readInt(); iProp >= 0; iProp = in.readInt())
                    {
                    mapProps.put(iProp, readValue(in));
                    }
                // Properties the type's serializer does not read are decoded and then dropped;
                // Coherence keeps them as future data for an EvolvablePortableObject and writes
                // them back, which this stub does not.
                return getPofSerializer(nTypeId).deserialize(new PropertyReader(mapProps));
            case T_MAP:
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0, c = in.readInt(); i < c; i++)
                    {
                    map.put(readValue(in), readValue(in));
                    }
                return map;
            case T_LIST:
            case T_SET:
                int                c   = in.readInt();
                Collection<Object> col = nTag == T_SET ? new LinkedHashSet<>() : new ArrayList<>(c);
                for (int i = 0; i < c; i++)
                    {
                    col.add(readValue(in));
                    }
                return col;
            case T_OTHER:
                return ExternalizableHelper.readObject(in);
            default:
                throw new IOException("unknown POF tag " + nTag);
            }
        }

    // ----- inner class: PropertyWriter ------------------------------------

    /**
     * Writes each property as its index followed by its value.
     */
    private class PropertyWriter
            implements PofWriter
        {
        PropertyWriter(DataOutput out)
            {
            f_out = out;
            }

        public void writeBoolean(int iProp, boolean f)
                throws IOException
            {
            writeObject(iProp, f);
            }

        public void writeInt(int iProp, int n)
                throws IOException
            {
            writeObject(iProp, n);
            }

        public void writeLong(int iProp, long l)
                throws IOException
            {
            writeObject(iProp, l);
            }

        public void writeString(int iProp, String s)
                throws IOException
            {
            writeObject(iProp, s);
            }

        public void writeBinary(int iProp, Binary bin)
                throws IOException
            {
            writeObject(iProp, bin);
            }

        public void writeCollection(int iProp, Collection col)
                throws IOException
            {
            writeObject(iProp, col);
            }

        public void writeMap(int iProp, Map map)
                throws IOException
            {
            writeObject(iProp, map);
            }

        public void writeObject(int iProp, Object o)
                throws IOException
            {
            if (iProp < 0)
                {
                throw new IllegalArgumentException("negative property index " + iProp);
                }
            f_out.writeInt(iProp);
            writeValue(f_out, o);
            }

        /**
         * The stream written to.
         */
        private final DataOutput f_out;
        }

    // ----- inner class: PropertyReader ------------------------------------

    /**
     * Reads properties from the values decoded for one user type.
     */
    private static class PropertyReader
            implements PofReader
        {
        PropertyReader(Map<Integer, Object> mapProps)
            {
            f_mapProps = mapProps;
            }

        public boolean readBoolean(int iProp)
            {
            return Boolean.TRUE.equals(f_mapProps.get(iProp));
            }

        public int readInt(int iProp)
            {
            Number n = (Number) f_mapProps.get(iProp);
            return n == null ? 0 : n.intValue();
            }

        public long readLong(int iProp)
            {
            Number n = (Number) f_mapProps.get(iProp);
            return n == null ? 0L : n.longValue();
            }

        public String readString(int iProp)
            {
            return (String) f_mapProps.get(iProp);
            }

        public Binary readBinary(int iProp)
            {
            return (Binary) f_mapProps.get(iProp);
            }

        public Object readObject(int iProp)
            {
            return f_mapProps.get(iProp);
            }

        public Collection readCollection(int iProp, Collection col)
            {
            Collection colRead = (Collection) f_mapProps.get(iProp);
            if (colRead == null || col == null)
                {
                return col == null ? colRead : col;
                }
            col.addAll(colRead);
            return col;
            }

        public Map readMap(int iProp, Map map)
            {
            Map mapRead = (Map) f_mapProps.get(iProp);
            if (mapRead == null || map == null)
                {
                return map == null ? mapRead : map;
                }
            map.putAll(mapRead);
            return map;
            }

        /**
         * The decoded property values by index.
         */
        private final Map<Integer, Object> f_mapProps;
        }

    // ----- inner class: PortableSerializer --------------------------------

    /**
     * The serializer of a {@link PortableObject} user type.
     */
    private static class PortableSerializer
            implements PofSerializer
        {
        PortableSerializer(Class<?> clz)
            {
            f_clz = clz;
            }

        public void serialize(PofWriter out, Object o)
                throws IOException
            {
            ((PortableObject) o).writeExternal(out);
            }

        public Object deserialize(PofReader in)
                throws IOException
            {
            PortableObject o;
            try
                {
                Constructor<?> ctor = f_clz.getDeclaredConstructor();
                ctor.setAccessible(true);
                o = (PortableObject) ctor.newInstance();
                }
            catch (ReflectiveOperationException e)
                {
                throw new IOException("cannot instantiate " + f_clz.getName(), e);
                }
            o.readExternal(in);
            return o;
            }

        /**
         * The user type.
         */
        private final Class<?> f_clz;
        }

    // ----- data members ---------------------------------------------------

    /**
     * Classes by type id.
     */
    private final Map<Integer, Class<?>> f_mapClass = new HashMap<>();

    /**
     * Type ids by class.
     */
    private final Map<Class<?>, Integer> f_mapTypeId = new HashMap<>();

    /**
     * Serializers by type id.
     */
    private final Map<Integer, PofSerializer> f_mapSerializer = new HashMap<>();

    // ----- constants ------------------------------------------------------

    /**
     * Value tags.
     */
    private static final int T_NULL = 0, T_USER = 1, T_MAP = 2, T_LIST = 3, T_SET = 4, T_OTHER = 5;
    }
