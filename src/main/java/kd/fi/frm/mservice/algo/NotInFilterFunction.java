/*
 * Row filter that drops a row when the named column's value is in the given set and keeps every
 * other row.
 */
package kd.fi.frm.mservice.algo;

import java.util.Set;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

public class NotInFilterFunction<T> extends FilterFunction {

    private final Set<T> itemSet;
    private final String filterKey;

    public NotInFilterFunction(Set<T> itemSet, String filterKey) {
        this.itemSet = itemSet;
        this.filterKey = filterKey;
    }

    public boolean test(Row row) {
        // A value of another runtime type never matches, so such rows pass the filter.
        T val = (T) row.get(filterKey);
        if(itemSet.contains(val))
            return false;
        return true;
    }
}
