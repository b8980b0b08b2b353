// Stand-in for the grid runtime (not its real code): only the members the federation module calls.
package com.tangosol.net.partition;

import java.util.BitSet;

/**
 * A set of partition ids out of a fixed partition count.
 */
public class PartitionSet
    {
    /**
     * Create an empty set for the partition count.
     */
    public PartitionSet(int cPartitions)
        {
        if (cPartitions <= 0)
            {
            throw new IllegalArgumentException("Partition count must be positive: " + cPartitions);
            }
        f_cPartitions = cPartitions;
        f_bits        = new BitSet(cPartitions);
        }

    /**
     * Create a copy of the set.
     */
    public PartitionSet(PartitionSet parts)
        {
        f_cPartitions = parts.f_cPartitions;
        f_bits        = (BitSet) parts.f_bits.clone();
        }

    // ----- PartitionSet methods -------------------------------------------

    /**
     * Return the partition count.
     */
    public int getPartitionCount()
        {
        return f_cPartitions;
        }

    /**
     * Add the partition; return true if it was not in the set.
     */
    public boolean add(int nPid)
        {
        boolean fAdd = !f_bits.get(check(nPid));
        f_bits.set(nPid);
        return fAdd;
        }

    /**
     * Add the partitions of the set; return true if this set changed.
     */
    public boolean add(PartitionSet parts)
        {
        int cBefore = f_bits.cardinality();
        f_bits.or(check(parts).f_bits);
        return f_bits.cardinality() != cBefore;
        }

    /**
     * Remove the partition; return true if it was in the set.
     */
    public boolean remove(int nPid)
        {
        boolean fRemove = f_bits.get(check(nPid));
        f_bits.clear(nPid);
        return fRemove;
        }

    /**
     * Return true if the partition is in the set.
     */
    public boolean contains(int nPid)
        {
        return f_bits.get(check(nPid));
        }

    /**
     * Return true if every partition of the given set is in this set.
     */
    public boolean contains(PartitionSet parts)
        {
        BitSet bits = (BitSet) check(parts).f_bits.clone();
        bits.andNot(f_bits);
        return bits.isEmpty();
        }

    /**
     * Return true if the set is empty.
     */
    public boolean isEmpty()
        {
        return f_bits.isEmpty();
        }

    /**
     * Return the lowest partition in the set that is not lower than nPid, or -1 if there is none.
     */
    public int next(int nPid)
        {
        int nNext = nPid < 0 ? -1 : f_bits.nextSetBit(nPid);
        return nNext >= f_cPartitions ? -1 : nNext;
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Return the partition id, or throw if it is out of range.
     */
    private int check(int nPid)
        {
        if (nPid < 0 || nPid >= f_cPartitions)
            {
            throw new IndexOutOfBoundsException("Partition " + nPid + " not in [0, " + f_cPartitions + ")");
            }
        return nPid;
        }

    /**
     * Return the set, or throw if its partition count differs from this one's.
     */
    private PartitionSet check(PartitionSet parts)
        {
        if (parts.f_cPartitions != f_cPartitions)
            {
            throw new IllegalArgumentException("Partition counts differ: " + parts.f_cPartitions + " and " + f_cPartitions);
            }
        return parts;
        }

    // ----- Object methods -------------------------------------------------

    /**
     * Return the partitions as ranges, e.g. "PartitionSet{0, 3..7}".
     */
    @Override
    public String toString()
        {
        StringBuilder sb = new StringBuilder("PartitionSet{");
        for (int nFirst = f_bits.nextSetBit(0); nFirst >= 0; )
            {
            int nEnd = f_bits.nextClearBit(nFirst);
            sb.append(sb.length() > 13 ? ", " : "").append(nFirst);
            if (nEnd - 1 > nFirst)
                {
                sb.append("..").append(nEnd - 1);
                }
            nFirst = f_bits.nextSetBit(nEnd);
            }
        return sb.append('}').toString();
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition count.
     */
    private final int f_cPartitions;

    /**
     * The partitions in the set.
     */
    private final BitSet f_bits;
    }
