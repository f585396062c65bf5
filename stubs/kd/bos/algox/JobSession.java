/* Stand-in for the host platform's job session: reads inputs, keeps outputs by id on commit, fails a commit past its timeout. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.dataset.MemCachedDataSet;
import kd.bos.algo.dataset.MemDataSet;

public class JobSession {
    private final String name;
    private final long start = System.currentTimeMillis();
    private final List<Object[]> outputs = new ArrayList<>();

    JobSession(String name) {
        this.name = name;
    }

    /** One DataSetX holding the rows of all inputs in order. */
    public DataSetX fromInput(Input... inputs) {
        DataSet ds = inputs[0].read();
        for (int i = 1; i < inputs.length; i++) {
            ds = ds.union(inputs[i].read());
        }
        return new DataSetX(this, ds);
    }

    void addOutput(DataSetOutput output, DataSet ds) {
        outputs.add(new Object[] {output, ds});
    }

    /**
     * This stub only compares the time since the session was created with the timeout and then
     * stores results already computed, whereas AlgoX runs the job at commit and waits up to the
     * timeout.
     */
    public void commit(int timeout, TimeUnit unit) {
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed > unit.toMillis(timeout)) {
            throw new RunningTimeoutException("Job " + name + " ran " + elapsed + " ms, over its timeout of " + unit.toMillis(timeout) + " ms");
        }
        for (Object[] o : outputs) {
            DataSet ds = (DataSet) o[1];
            MemCachedDataSet.put(((DataSetOutput) o[0]).getId(), ds.getRowMeta(), ((MemDataSet) ds).take(),
                CacheHint.getDefault().getTimeoutMillis());
        }
        outputs.clear();
    }

    public DataSet readDataSet(String outputId) {
        return Algo.getCacheDataSet(outputId).toDataSet(Algo.create(name), true);
    }
}
