// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.coherence.component.net;

import java.util.HashSet;

/**
 * A set of cluster members.
 */
public class MemberSet
        extends HashSet<com.tangosol.net.Member>
    {
    }
