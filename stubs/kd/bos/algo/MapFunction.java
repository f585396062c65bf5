/* Stand-in for the host platform's row mapper used by DataSet.map: one output row per input row. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
