// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import com.tangosol.util.Binary;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Writes the properties of a user type by index.
 */
public interface PofWriter
    {
    /**
     * Write a boolean property.
     *
     * @param iProp  the property index
     * @param f      the value
     *
     * @throws IOException on a write error
     */
    void writeBoolean(int iProp, boolean f)
            throws IOException;

    /**
     * Write an int property.
     *
     * @param iProp  the property index
     * @param n      the value
     *
     * @throws IOException on a write error
     */
    void writeInt(int iProp, int n)
            throws IOException;

    /**
     * Write a long property.
     *
     * @param iProp  the property index
     * @param l      the value
     *
     * @throws IOException on a write error
     */
    void writeLong(int iProp, long l)
            throws IOException;

    /**
     * Write a String property.
     *
     * @param iProp  the property index
     * @param s      the value (may be null)
     *
     * @throws IOException on a write error
     */
    void writeString(int iProp, String s)
            throws IOException;

    /**
     * Write a Binary property.
     *
     * @param iProp  the property index
     * @param bin    the value (may be null)
     *
     * @throws IOException on a write error
     */
    void writeBinary(int iProp, Binary bin)
            throws IOException;

    /**
     * Write a property of any type.
     *
     * @param iProp  the property index
     * @param o      the value (may be null)
     *
     * @throws IOException on a write error
     */
    void writeObject(int iProp, Object o)
            throws IOException;

    /**
     * Write a collection property.
     *
     * @param iProp  the property index
     * @param col    the value (may be null)
     *
     * @throws IOException on a write error
     */
    void writeCollection(int iProp, Collection col)
            throws IOException;

    /**
     * Write a map property (in its iteration order).
     *
     * @param iProp  the property index
     * @param map    the value (may be null)
     *
     * @throws IOException on a write error
     */
    void writeMap(int iProp, Map map)
            throws IOException;
    }
