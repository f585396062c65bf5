/*
 * Creates hash maps and sets sized so that the expected number of entries fits under the 0.75 load
 * factor without a resize, and turns a long bit set into a set of ids.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.bitset.LongBitSet;

/**
 * Map 与集合工具
 */
public class MapUtil {

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<>(16);
    }

    /** 容量按预计条数放大，放满也不扩容 */
    public static <K, V> Map<K, V> newHashMap(int expectedSize) {
        // For example, expectedSize 12 gives 12/0.75+1 = 17. HashMap rounds that up to 32 buckets,
        // whose threshold of 24 holds all 12 entries.
        return new HashMap<>((int) (expectedSize / 0.75f) + 1);
    }

    /** 位集中的id */
    public static Set<Long> bitSetMap2Set(LongBitSet bitSet) {
        long[] ids = bitSet.toArray();
        Set<Long> set = new HashSet<>((int) (ids.length / 0.75f) + 1);
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }
}
