/*
 * Reduces each group to one row with the same row meta. The first row supplies every column, and
 * then each sum column is overwritten with the group total.
 */
package kd.fi.frm.algox;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;

/**
 * 组内汇总金额字段，其余字段取组内第一行的值
 */
public class SumGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] sumIndexes;

    public SumGroupReduceFunction(RowMeta rowMeta, Set<String> sumFields) {
        this.rowMeta = rowMeta;
        this.sumIndexes = new int[sumFields.size()];
        int i = 0;
        for (String sumField : sumFields) {
            // Indexes follow the iteration order of sumFields; reduce only relies on each index
            // being paired with its own running sum.
            sumIndexes[i++] = rowMeta.getFieldIndex(sumField);
        }
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector out) {
        Object[] values = null;
        BigDecimal[] sums = new BigDecimal[sumIndexes.length];
        for (Row row : rows) {
            if (values == null) {
                values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
            }
            for (int i = 0; i < sumIndexes.length; i++) {
                BigDecimal amount = row.getBigDecimal(sumIndexes[i]);
                // Null amounts are skipped, so a column that is null on every row of the group
                // stays null rather than becoming zero; for example, 10, null and 5 give 15.
                if (amount != null) {
                    sums[i] = sums[i] == null ? amount : sums[i].add(amount);
                }
            }
        }
        for (int i = 0; i < sumIndexes.length; i++) {
            values[sumIndexes[i]] = sums[i];
        }
        out.collect(values);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
