/* Stand-in for the host platform's DataSet row: an Object[] over a RowMeta, converting values on read. */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ArrayRow implements Row {
    final RowMeta meta;
    final Object[] values;

    public ArrayRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    private int idx(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + field + " not found in " + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[idx(field)];
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public String getString(String field) {
        return getString(idx(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Long getLong(String field) {
        return getLong(idx(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public Integer getInteger(String field) {
        return getInteger(idx(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(idx(field));
    }
}
