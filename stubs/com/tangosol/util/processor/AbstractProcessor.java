// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;

/**
 * Base of entry processors: subclasses implement {@code process}; {@code processAll} calls it per entry.
 */
public abstract class AbstractProcessor
        implements InvocableMap.EntryProcessor
    {
    }
