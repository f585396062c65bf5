/* Stand-in for the host platform's DataSet row: values read by position or field name, converted on read. */
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);
}
