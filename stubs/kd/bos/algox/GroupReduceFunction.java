/* Stand-in for the host platform's group reducer: turns the rows of one group into output rows. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {
    public abstract void reduce(Iterable<Row> rows, Collector out);

    public abstract RowMeta getResultRowMeta();
}
