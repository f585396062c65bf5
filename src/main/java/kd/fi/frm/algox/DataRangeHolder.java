/*
 * Holds the fetch parameter, the rule config, the source entity and the split filter groups in
 * final fields, and hands them to DataInputFactory.
 */
package kd.fi.frm.algox;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.SelectedSourceEntity;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;

/**
 * 算子取数的范围：取数参数、取数规则分录、源单实体及各组过滤条件
 */
public class DataRangeHolder {

    private final BizDataParam param;
    private final BizDataSourceConfig cfg;
    private final SelectedSourceEntity sourceEntity;
    private final List<QFilter[]> splitFilters;

    public DataRangeHolder(BizDataParam param, BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity,
                           List<QFilter[]> splitFilters) {
        this.param = param;
        this.cfg = cfg;
        this.sourceEntity = sourceEntity;
        // Stores the caller's list itself, not a copy, so later changes to that list are seen
        // through getSplitFilters.
        this.splitFilters = splitFilters;
    }

    public BizDataParam getParam() {
        return param;
    }

    public BizDataSourceConfig getCfg() {
        return cfg;
    }

    public SelectedSourceEntity getSourceEntity() {
        return sourceEntity;
    }

    public List<QFilter[]> getSplitFilters() {
        return splitFilters;
    }
}
