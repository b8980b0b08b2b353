// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.io;

/**
 * Base of {@link Evolvable} types; subclasses supply the version.
 */
public abstract class AbstractEvolvable
        implements Evolvable
    {
    }
