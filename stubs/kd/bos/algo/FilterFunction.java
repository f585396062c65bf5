/* Stand-in for the host platform's row predicate used by DataSet.filter. */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    public abstract boolean test(Row row);
}
