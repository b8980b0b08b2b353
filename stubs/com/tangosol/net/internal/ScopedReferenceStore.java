// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.internal;

/**
 * Holds the references a service keeps per scope; the stand-in keeps none.
 */
public class ScopedReferenceStore
    {
    }
