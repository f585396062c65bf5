/* Stand-in for the host platform's user-defined aggregate used by GroupbyDataSet.agg. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class CustomAggFunction<T> implements Serializable {
    private final DataType resultDataType;

    /**
     * This stub drops the name, which the platform's class keeps.
     */
    protected CustomAggFunction(String name, DataType resultDataType) {
        this.resultDataType = resultDataType;
    }

    public DataType getResultDataType() {
        return resultDataType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue, T aggValue2);

    public abstract Object getResult(T aggValue);
}
