/* Stand-in for the host platform's DataSet entry point: builders and the lookup of cached DataSets. */
package kd.bos.algo;

import kd.bos.algo.dataset.MemCachedDataSet;
import kd.bos.algo.dataset.MemDataSet;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new MemDataSet.Builder(rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return MemCachedDataSet.get(cacheId);
    }
}
