// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.dslquery;

import java.io.DataInput;
import java.io.IOException;
import java.util.Map;

/**
 * The grid's query tool; only its restore of a saved map is used.
 */
public class CoherenceQuery
    {
    /**
     * Read a saved map from a stream into a map.
     *
     * @return the number of entries read
     */
    public static int restoreMap(DataInput in, Map map, int nBlock, ClassLoader loader)
            throws IOException
        {
        throw new UnsupportedOperationException();
        }
    }
