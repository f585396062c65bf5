/* Stand-in for the host platform's DataSet builder: collects rows, then build() gives the DataSet. */
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSetBuilder append(Row row);

    DataSet build();
}
