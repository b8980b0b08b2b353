// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.config.scheme;

/**
 * The scheme of a journal kept in memory; the stand-in's journal maps are plain maps.
 */
public class RamJournalScheme
    {
    }
