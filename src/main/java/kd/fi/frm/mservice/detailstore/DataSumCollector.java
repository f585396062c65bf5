/*
 * Variant of DataSetRowCollector that never stops collecting. It still stores only the first
 * maxRows groups as rows, but adds the amounts of every group, and every equal amount, to its own
 * summary model. finishWithResult caches the stored rows the same way, records the truncation flag
 * as "false", and returns the full summary instead of the cache id.
 */
package kd.fi.frm.mservice.detailstore;

import java.math.BigDecimal;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;

public class DataSumCollector extends DataSetRowCollector {
    /**
     * Used in place of the inherited summary model, which this class never fills.
     */
    private ReconDiffSummeryModel allSummeryModel = new ReconDiffSummeryModel();

    public DataSumCollector(ReconciliationParamModel paramModel, RowMeta rowMeta, int maxCollectRows) {
        super(paramModel, rowMeta, maxCollectRows);
    }

    @Override
    public boolean isStop() {
        return false;
    }

    @Override
    public void calcEqualsAmount(DetailDcEnum dcEnum, BigDecimal amount) {
        allSummeryModel.incrAmount(dcEnum.getValue(), true, true, amount);
    }

    @Override
    protected void handleRow(Row groupRow, BigDecimal leftSum, BigDecimal rightSum) {
        // The count keeps growing here because isStop is always false. With maxRows=2, groups 1
        // and 2 are appended and group 3 onward only summed.
        if (this.collectedRows < (this.maxRows + 1)) {
            this.builder.append(groupRow);
        }
        super.sumRowAmt(this.allSummeryModel, groupRow, leftSum, rightSum);
    }

    @Override
    public Object finishWithResult(RelationDataParam3 detailParam) {
        DataSet dataSet = this.builder.build();
        CachedDataSet cache = dataSet.cache(CacheHint.getDefault());
        String cacheId = cache.getCacheId();
        TaskInfo taskInfo = this.paramModel.getTaskInfo();
        AppCacheHelper.putTaskCache(taskInfo.getBatchNo() + ".detail.row", taskInfo.getId() + "", cacheId);
        AppCacheHelper.putResultCache("DETAIL_NOT_ALL:" + taskInfo.getId(), "false");
        AppCacheHelper.addList(paramModel.getTaskInfo().getId()+".detail.summery",
                SerializationUtils.toJsonString(this.allSummeryModel));
        // Callers get the summary model itself, not the cache id that the parent class returns.
        return this.allSummeryModel;
    }

}
