/* Stand-in for the host platform's DataSet row layout: ordered fields with case-insensitive lookup by name. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private final Field[] fields;
    private transient Map<String, Integer> index;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** The position of the field of that name (any case), or -1. */
    public int getFieldIndex(String name) {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
            }
            index = m;
        }
        Integer i = name == null ? null : index.get(name.trim().toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
