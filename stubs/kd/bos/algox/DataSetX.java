/* Stand-in for the host platform's job data set: a step of an in-process job, computed on the DataSet engine. */
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    final JobSession session;
    final DataSet ds;

    DataSetX(JobSession session, DataSet ds) {
        this.session = session;
        this.ds = ds;
    }

    public RowMeta getRowMeta() {
        return ds.getRowMeta();
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right);
    }

    /** The rows go to the output's id when the session commits. */
    public void output(DataSetOutput output) {
        session.addOutput(output, ds);
    }
}
