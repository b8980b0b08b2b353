// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.fsm;

/**
 * The context handed to state handlers (the machine that calls them).
 */
public interface ExecutionContext
    {
    }
