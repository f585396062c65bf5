/* Stand-in for the host platform's output collector handed to a GroupReduceFunction. */
package kd.bos.algox;

public interface Collector {
    void collect(Object[] values);
}
