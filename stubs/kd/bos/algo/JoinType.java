/* Stand-in for the host platform's join kinds used by DataSet.join. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, FULL
}
