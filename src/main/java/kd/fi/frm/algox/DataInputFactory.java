/*
 * Builds the ORM inputs for a data-fetch job from a DataRangeHolder: one bill input per split
 * filter group and, when any group holds a big-data marker, one extra input over the marker's
 * entity. The constructor finds the marker once, and both create methods read it. Both kinds of
 * input expose the join column BigFilter.BIG_FIELD.
 */
package kd.fi.frm.algox;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.query.QFilter;

/**
 * 按取数范围生成算子的查询输入：每组过滤条件一个业务单据输入，有大数据条件时再加一个大数据实体输入
 */
public class DataInputFactory {

    private static final String ALGO_KEY = DataInputFactory.class.getName();

    private final DataRangeHolder holder;
    private BigFilter bigFilter;

    public DataInputFactory(DataRangeHolder holder) {
        this.holder = holder;
        // Groups are scanned in order and only the first marker found is kept; its property is
        // added to the select of every group.
        for (QFilter[] filters : holder.getSplitFilters()) {
            bigFilter = BigFilter.of(filters);
            if (bigFilter != null) {
                break;
            }
        }
    }

    /** 业务单据输入；有大数据条件时去掉该条件，改为多取一列 ori_ai_bigfield 与大数据实体关联 */
    public Input[] createQueryBizDataInput() {
        String select = holder.getSourceEntity().getSelectString();
        if (bigFilter != null) {
            select = select + "," + bigFilter.getBigProp() + " " + BigFilter.BIG_FIELD;
        }
        Input[] inputs = new Input[holder.getSplitFilters().size()];
        for (int i = 0; i < inputs.length; i++) {
            QFilter[] filters = BigFilter.getOtherQFilter(holder.getSplitFilters().get(i));
            inputs[i] = new OrmInput(ALGO_KEY, holder.getParam().getEntityKey(), select, filters);
        }
        return inputs;
    }

    /** 大数据实体输入（id 作为 ori_ai_bigfield），没有大数据条件时为空 */
    public Input[] createQueryBigDataInput() {
        if (bigFilter == null) {
            return new Input[0];
        }
        // Selects only the id, under the same alias the bill input gives to the big property.
        return new Input[]{new OrmInput(ALGO_KEY, bigFilter.getBigEntity(), "id " + BigFilter.BIG_FIELD,
                new QFilter[]{bigFilter.getBigQFilter()})};
    }

    public BigFilter getBigFilter() {
        return bigFilter;
    }
}
