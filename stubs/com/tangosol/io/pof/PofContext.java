// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import com.tangosol.io.Serializer;

/**
 * A {@link Serializer} that knows a set of user types by id.
 */
public interface PofContext
        extends Serializer
    {
    /**
     * Return the serializer of a user type.
     *
     * @param nTypeId  the type id
     *
     * @return the serializer
     */
    PofSerializer getPofSerializer(int nTypeId);

    /**
     * Return the type id of the object's class.
     *
     * @param o  the object
     *
     * @return the type id
     */
    int getUserTypeIdentifier(Object o);

    /**
     * Return the type id of a class.
     *
     * @param clz  the class
     *
     * @return the type id
     */
    int getUserTypeIdentifier(Class clz);

    /**
     * Return the type id of a class name.
     *
     * @param sClass  the class name
     *
     * @return the type id
     */
    int getUserTypeIdentifier(String sClass);

    /**
     * Return the class name of a user type.
     *
     * @param nTypeId  the type id
     *
     * @return the class name
     */
    String getClassName(int nTypeId);

    /**
     * Return the class of a user type.
     *
     * @param nTypeId  the type id
     *
     * @return the class
     */
    Class getClass(int nTypeId);

    /**
     * Return true if the object's class is a user type.
     *
     * @param o  the object
     *
     * @return true if it is a user type
     */
    boolean isUserType(Object o);

    /**
     * Return true if the class is a user type.
     *
     * @param clz  the class
     *
     * @return true if it is a user type
     */
    boolean isUserType(Class clz);

    /**
     * Return true if the named class is a user type.
     *
     * @param sClass  the class name
     *
     * @return true if it is a user type
     */
    boolean isUserType(String sClass);
    }
