/* Stand-in for the host platform's pending inner join of two job data sets. */
package kd.bos.algox;

import kd.bos.algo.JoinDataSet;

public class JoinDataSetX {
    private final DataSetX left;
    private final JoinDataSet join;

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.join = left.ds.join(right.ds);
    }

    public JoinDataSetX on(String leftField, String rightField) {
        join.on(leftField, rightField);
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        return new DataSetX(left.session, join.select(leftFields, rightFields).finish());
    }
}
