/*
 * Contract for collectors that receive reconciliation detail rows: prepare sets up state from the
 * plan detail model and bill types, collect takes single or grouped rows with two sums, and
 * finishWithResult produces the outcome.
 */
package kd.fi.frm.mservice.detailstore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;

public interface IDataRowCollector {

    void prepare(BizReconPlanDetailModel detailModel, Set<String> billTypes);

    /**
     * 处理清理事件
     */
    void destory();

    /**
     * 计算全平台系统数据金额与当前异常数据金额差异部分
     *
     * @param dcEnum
     * @param amount
     */
    void calcEqualsAmount(DetailDcEnum dcEnum, BigDecimal amount);

    /**
     * 转换显示字段，或汇总计算
     *
     * @param groupRows 同id列表，
     */
    void collect(List<Row> groupRows, BigDecimal needSum, BigDecimal systemSum);

    void collect(Row groupRow, BigDecimal needSum, BigDecimal systemSum);

    /**
     * ExportExcelCollector returns true here only for export type 2.
     */
    boolean collectEqualRow();

    boolean isStop();

    Object finishWithResult(RelationDataParam3 detailParam);
}
