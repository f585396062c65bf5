/* Stand-in for the host platform's DataSet column type: a named type that converts values to its Java class. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public final class DataType implements Serializable {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public boolean isNumber() {
        return this == IntegerType || this == LongType || this == DoubleType || this == BigDecimalType;
    }

    /** The type of a Java value (AnyType for null or unknown classes). */
    public static DataType of(Object v) {
        if (v instanceof String) {
            return StringType;
        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        } else if (v instanceof Long) {
            return LongType;
        } else if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        } else if (v instanceof BigDecimal || v instanceof Number) {
            return BigDecimalType;
        } else if (v instanceof Boolean) {
            return BooleanType;
        } else if (v instanceof Timestamp) {
            return TimestampType;
        } else if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }

    /** Converts a value to this type's Java class; null stays null. */
    public Object convert(Object v) {
        if (v == null || this == AnyType) {
            return v;
        }
        if (this == StringType) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (this == BooleanType) {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (this == DateType || this == TimestampType) {
            long t;
            if (v instanceof Date) {
                t = ((Date) v).getTime();
            } else if (v instanceof Number) {
                t = ((Number) v).longValue();
            } else {
                t = Timestamp.valueOf(v.toString().length() == 10 ? v + " 00:00:00" : v.toString()).getTime();
            }
            if (this == TimestampType) {
                return v instanceof Timestamp ? v : new Timestamp(t);
            }
            return v instanceof Date && !(v instanceof Timestamp) ? v : new Date(t);
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            // a blank text read as a number is no value (the empty voucher id of a bill-only row)
            return null;
        }
        if (v instanceof Boolean) {
            v = (Boolean) v ? 1 : 0;
        }
        if (this == IntegerType) {
            return v instanceof Integer ? v : v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
        }
        if (this == LongType) {
            return v instanceof Long ? v : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }
        if (this == DoubleType) {
            return v instanceof Double ? v : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        return name;
    }
}
