/* Stand-in for the host platform's job input: a source that reads into a DataSet when a job session starts from it. */
package kd.bos.algo;

public interface Input {
    DataSet read();
}
