/* Stand-in for the host platform's ThreeTuple: an immutable triple. */
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<A, B, C> implements Serializable {
    public final A item1;
    public final B item2;
    public final C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
