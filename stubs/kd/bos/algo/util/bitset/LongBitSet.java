/* Stand-in for the host platform's set of long ids (ids are too large for java.util.BitSet, so a sorted set holds them). */
package kd.bos.algo.util.bitset;

import java.util.TreeSet;

public class LongBitSet {
    private final TreeSet<Long> bits = new TreeSet<>();

    public void set(Long value) {
        if (value != null) {
            bits.add(value);
        }
    }

    public boolean get(Long value) {
        return value != null && bits.contains(value);
    }

    public void or(LongBitSet other) {
        bits.addAll(other.bits);
    }

    public long cardinality() {
        return bits.size();
    }

    /** The set values in ascending order. */
    public long[] toArray() {
        long[] a = new long[bits.size()];
        int i = 0;
        for (Long v : bits) {
            a[i++] = v;
        }
        return a;
    }
}
