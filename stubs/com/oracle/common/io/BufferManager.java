// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.oracle.common.io;

/**
 * A source of buffers; the stand-in's streams keep their bytes on the heap,
 * so a manager only names where buffers would come from.
 */
public interface BufferManager
    {
    }
