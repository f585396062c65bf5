/* Stand-in for the host platform's cached DataSet: rows kept in memory under an id, readable many times. */
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {
    String getCacheId();

    int getRowCount();

    RowMeta getRowMeta();

    List<Row> getList(int start, int count);

    DataSet toDataSet(Algo algo, boolean autoClose);
}
