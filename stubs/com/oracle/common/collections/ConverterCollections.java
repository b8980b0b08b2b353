// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.collections;

import com.oracle.common.base.Converter;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holder of collection views that convert their contents.
 */
public class ConverterCollections
    {
    // ----- inner class: ConverterMap --------------------------------------

    /**
     * A read-only live view of a map whose keys and values are converted
     * on the way out.
     */
    public static class ConverterMap
            extends AbstractMap
        {
        /**
         * Construct a ConverterMap.
         *
         * @param map          the underlying map
         * @param convKeyUp    converts an underlying key to a view key
         * @param convKeyDown  converts a view key to an underlying key
         * @param convValUp    converts an underlying value to a view value
         * @param convValDown  converts a view value to an underlying value
         *                     (unused: the view is read-only)
         */
        public ConverterMap(Map map, Converter convKeyUp, Converter convKeyDown,
                            Converter convValUp, Converter convValDown)
            {
            f_map         = map;
            f_convKeyUp   = convKeyUp;
            f_convKeyDown = convKeyDown;
            f_convValUp   = convValUp;
            }

        // ----- Map methods ------------------------------------------------

        @Override
        public int size()
            {
            return f_map.size();
            }

        @Override
        public Object get(Object oKey)
            {
            Object oValue = f_map.get(f_convKeyDown.convert(oKey));
            return oValue == null ? null : f_convValUp.convert(oValue);
            }

        @Override
        public Set entrySet()
            {
            return new AbstractSet()
                {
                public int size()
                    {
                    return f_map.size();
                    }

                public Iterator iterator()
                    {
                    Iterator<Map.Entry> iter = f_map.entrySet().iterator();
                    return new Iterator()
                        {
                        public boolean hasNext()
                            {
                            return iter.hasNext();
                            }

                        public Object next()
                            {
                            Map.Entry entry = iter.next();
                            return new SimpleImmutableEntry(f_convKeyUp.convert(entry.getKey()),
                                                            f_convValUp.convert(entry.getValue()));
                            }
                        };
                    }
                };
            }

        // ----- data members -----------------------------------------------

        /**
         * The underlying map.
         */
        private final Map f_map;

        /**
         * The key converters (up and down) and the value converter (up).
         */
        private final Converter f_convKeyUp, f_convKeyDown, f_convValUp;
        }
    }
