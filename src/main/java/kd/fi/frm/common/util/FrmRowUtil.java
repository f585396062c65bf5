/*
 * Reads one field from a dataset row and falls back to the caller's default when the row is null
 * or the field's value is null.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 取行的值，行或值为空时取默认值
 */
public class FrmRowUtil {

    public static BigDecimal getBigDecimal(Row row, String field, BigDecimal defaultValue) {
        BigDecimal value = row == null ? null : row.getBigDecimal(field);
        return value == null ? defaultValue : value;
    }

    public static int getIntVal(Row row, String field, int defaultValue) {
        Integer value = row == null ? null : row.getInteger(field);
        // Unboxing happens only after the null check, so a null Integer yields defaultValue
        // instead of throwing.
        return value == null ? defaultValue : value;
    }

    public static Object getVal(Row row, String field, Object defaultValue) {
        Object value = row == null ? null : row.get(field);
        return value == null ? defaultValue : value;
    }
}
