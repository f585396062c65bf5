/*
 * Collects the string form of each value into a set, so duplicates are dropped. It merges partial
 * sets by adding one set into the other, and at the end joins the strings with commas.
 */
package kd.fi.frm.mservice.algo;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 聚合函数: 将字段拼接为字符串,使用逗号做分隔符,并去重
 */
public class DistinctConcatAggFunction extends CustomAggFunction<Set<String>> {

    public DistinctConcatAggFunction(String funName, DataType resultDataType) {
        super(funName, resultDataType);
    }

    @Override
    public Set<String> newAggValue() {
        return new HashSet<String>();
    }

    @Override
    public Set<String> addValue(Set<String> aggValue, Object value) {
        // Values are stored by their toString text, so two objects with equal text count as one
        // entry.
        aggValue.add(value.toString());
        return aggValue;
    }

    @Override
    public Set<String> combineAggValue(Set<String> aggValue, Set<String> aggValue2) {
        // Mutates and returns the first set rather than building a new one.
        aggValue.addAll(aggValue2);
        return aggValue;
    }

    @Override
    public Object getResult(Set<String> aggValue) {
        if (aggValue == null) {
            return "";
        }
        // HashSet keeps no fixed order, so {"b","a"} may come out as "a,b" or "b,a".
        return String.join(",", aggValue);
    }

}
