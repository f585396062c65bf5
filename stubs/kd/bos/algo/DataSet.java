/* Stand-in for the host platform's DataSet: a one-pass cursor of rows with relational operations that consume it. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();

    /** An independent copy of the unread rows; this DataSet is left unread. */
    DataSet copy();

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet filter(String expr);

    DataSet filter(FilterFunction func);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String field);

    DataSet addNullField(String[] fields);

    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet map(MapFunction func);

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    DataSet[] splitByFilter(String[] filters, boolean includeOther);

    DataSet executeSql(String sql);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    GroupbyDataSet groupBy(String[] fields);

    CachedDataSet cache(CacheHint hint);
}
