// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

/**
 * A type whose serialized form may change between versions.
 */
public interface Evolvable
    {
    /**
     * Return the version of the serialized form this class writes.
     *
     * @return the implementation version
     */
    int getImplVersion();
    }
