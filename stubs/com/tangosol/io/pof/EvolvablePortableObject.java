// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io.pof;

import com.tangosol.io.Evolvable;

/**
 * A {@link PortableObject} whose properties may change between versions;
 * properties unknown to the reader are skipped.
 */
public interface EvolvablePortableObject
        extends PortableObject, Evolvable
    {
    }
