/* Stand-in for the host platform's row factory: wraps values in a row over the given RowMeta. */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {
    private RowFactory() {
    }

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new ArrayRow(rowMeta, values);
    }
}
