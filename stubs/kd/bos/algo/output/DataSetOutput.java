/* Stand-in for the host platform's job output: names the id under which a committed job keeps its result. */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();

    public DataSetOutput(RowMeta rowMeta) {
    }

    public String getId() {
        return id;
    }
}
