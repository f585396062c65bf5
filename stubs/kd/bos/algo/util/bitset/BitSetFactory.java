/* Stand-in for the host platform's bitset factory. */
package kd.bos.algo.util.bitset;

public class BitSetFactory {
    private BitSetFactory() {
    }

    public static LongBitSet createLong() {
        return new LongBitSet();
    }
}
