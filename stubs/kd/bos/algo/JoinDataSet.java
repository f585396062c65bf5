/* Stand-in for the host platform's pending join: key pairs (left field, right field), then the selected fields. */
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    /** Fields looked up on the left side first, then the right; "name alias" renames. */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
