/*
 * Collects the business data fetched for one rule. appendRow pushes each row into a DataSetBuilder
 * and counts it. Callers fill the bill id bit set and the base data id map through their getters.
 * setDataSetBuilder must run before appendRow, because the builder field starts null.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;

/**
 * 一条取数规则的业务取数结果：结果行、明细单据id、需查询的基础资料id及结果缓存id
 */
public class BizDataResult {

    private DataSetBuilder dataSetBuilder;
    private int dataSize;
    private final LongBitSet billIdBitSet = BitSetFactory.createLong();
    /** 辅助核算类型 -> 业务数据中出现的基础资料id */
    private final Map<String, Set<Long>> needQueryBasedata = new HashMap<>(8);
    private String resultCacheId;

    /**
     * dataSize counts only rows added through this method; rows appended straight onto the builder
     * returned by getDataSetBuilder are not counted.
     */
    public void appendRow(Object[] values) {
        dataSetBuilder.append(values);
        dataSize++;
    }

    public DataSetBuilder getDataSetBuilder() {
        return dataSetBuilder;
    }

    public void setDataSetBuilder(DataSetBuilder dataSetBuilder) {
        this.dataSetBuilder = dataSetBuilder;
    }

    public int getDataSize() {
        return dataSize;
    }

    public LongBitSet getBillIdBitSet() {
        return billIdBitSet;
    }

    public Map<String, Set<Long>> getNeedQueryBasedata() {
        return needQueryBasedata;
    }

    public String getResultCacheId() {
        return resultCacheId;
    }

    public void setResultCacheId(String resultCacheId) {
        this.resultCacheId = resultCacheId;
    }
}
