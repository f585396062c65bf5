/* Stand-in for the host platform's DataSet field: a column name with its DataType. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
