// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.base;

/**
 * Converts a value from one type to another.
 *
 * @param <F>  the source type
 * @param <T>  the target type
 */
public interface Converter<F, T>
    {
    /**
     * Convert the value.
     *
     * @param value  the value to convert
     *
     * @return the converted value
     */
    T convert(F value);
    }
