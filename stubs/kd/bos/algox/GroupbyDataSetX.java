/* Stand-in for the host platform's grouped job data set: each group of rows goes to a GroupReduceFunction. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.MemDataSet;

public class GroupbyDataSetX {
    private final DataSetX source;
    private final String[] fields;

    GroupbyDataSetX(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /**
     * This stub groups and reduces at once, reading the source DataSet to its end, whereas AlgoX
     * runs the grouping only when the session commits.
     */
    public DataSetX reduceGroup(GroupReduceFunction func) {
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        DataSet ds = source.ds;
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] key = new Object[fields.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = row.get(fields[i]);
            }
            groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(row);
        }
        DataSetBuilder out = new MemDataSet.Builder(func.getResultRowMeta());
        for (List<Row> rows : groups.values()) {
            func.reduce(rows, out::append);
        }
        return new DataSetX(source.session, out.build());
    }
}
