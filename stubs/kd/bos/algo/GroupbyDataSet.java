/* Stand-in for the host platform's pending group-by: aggregates added one by one, then finish(). */
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet groupConcat(String field);

    GroupbyDataSet groupConcat(String field, String alias);

    GroupbyDataSet groupConcat(String field, String alias, String separator);

    GroupbyDataSet agg(CustomAggFunction<?> func, String field, String alias);

    DataSet finish();
}
