// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.dslquery;

import com.tangosol.util.ExternalizableHelper;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

/**
 * The grid's query tool; only its restore of a saved map is used.
 * <p>
 * A saved map has the stand-in's own plain format: an int count of entries,
 * then each key and value as {@link ExternalizableHelper#writeObject} writes
 * them.
 */
public class CoherenceQuery
    {
    /**
     * Read a saved map from a stream into a map.
     *
     * @param in      the stream
     * @param map     receives the entries
     * @param nBlock  the most entries to read at a time (unused: all are read)
     * @param loader  the class loader (unused: the context loader is used)
     *
     * @return the number of entries read
     *
     * @throws IOException on a read error
     */
    public static int restoreMap(DataInput in, Map map, int nBlock, ClassLoader loader)
            throws IOException
        {
        int cEntries = in.readInt();
        for (int i = 0; i < cEntries; i++)
            {
            Object oKey = ExternalizableHelper.readObject(in);
            map.put(oKey, ExternalizableHelper.readObject(in));
            }
        return cEntries;
        }
    }
