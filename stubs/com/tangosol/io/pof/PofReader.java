// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import com.tangosol.util.Binary;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Reads the properties of a user type by index; a missing property reads as
 * null, false or 0.
 */
public interface PofReader
    {
    /**
     * Read a boolean property.
     *
     * @param iProp  the property index
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    boolean readBoolean(int iProp)
            throws IOException;

    /**
     * Read an int property (an int or long written value).
     *
     * @param iProp  the property index
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    int readInt(int iProp)
            throws IOException;

    /**
     * Read a long property (an int or long written value).
     *
     * @param iProp  the property index
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    long readLong(int iProp)
            throws IOException;

    /**
     * Read a String property.
     *
     * @param iProp  the property index
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    String readString(int iProp)
            throws IOException;

    /**
     * Read a Binary property.
     *
     * @param iProp  the property index
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    Binary readBinary(int iProp)
            throws IOException;

    /**
     * Read a property of any type.
     *
     * @param iProp  the property index
     *
     * @return the value
     *
     * @throws IOException on a read error
     */
    Object readObject(int iProp)
            throws IOException;

    /**
     * Read a collection property into the given collection.
     *
     * @param iProp  the property index
     * @param col    receives the elements (null: a new list is used)
     *
     * @return the collection, or null if the property is null and col is null
     *
     * @throws IOException on a read error
     */
    Collection readCollection(int iProp, Collection col)
            throws IOException;

    /**
     * Read a map property into the given map, in the written order.
     *
     * @param iProp  the property index
     * @param map    receives the entries (null: a new map is used)
     *
     * @return the map, or null if the property is null and map is null
     *
     * @throws IOException on a read error
     */
    Map readMap(int iProp, Map map)
            throws IOException;
    }
