/*
 * Row filter that keeps a row only when the value in the named column is contained in the given
 * set, using the set's own equality.
 */
package kd.fi.frm.mservice.algo;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

public class InFilterFunction<T> extends FilterFunction {

    private final Set<T> itemSet;
    private final String filterKey;

    public InFilterFunction(Set<T> itemSet, String filterKey) {
        this.itemSet = itemSet;
        this.filterKey = filterKey;
    }

    public boolean test(Row row) {
        // The cast is unchecked, so the column value must have the same runtime type as the set's
        // elements to match.
        T val = (T) row.get(filterKey);
        if(itemSet.contains(val))
            return true;
        return false;
    }
}
