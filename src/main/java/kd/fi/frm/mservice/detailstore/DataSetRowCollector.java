/*
 * Collects up to maxRows groups of rows into an in-memory data set and sums the amounts of those
 * groups into one summary model. Once the limit is passed, isStop makes the base class drop
 * further groups. finishWithResult builds the data set, caches it, and records three things in the
 * application cache: the cache id under the task's batch, whether groups were dropped, and the
 * summary as JSON. It should be called once, after all collect calls.
 */
package kd.fi.frm.mservice.detailstore;

import java.math.BigDecimal;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;

public class DataSetRowCollector extends AbstractDataRowCollector {
    protected DataSetBuilder builder;

    private ReconDiffSummeryModel summeryModel;

    /**
     * The default is always replaced by the constructor argument.
     */
    protected int maxRows = 10000;

    protected ReconciliationParamModel paramModel;

    public DataSetRowCollector(ReconciliationParamModel paramModel, RowMeta rowMeta, int maxCollectRows) {
        this.rowMeta = rowMeta;
        this.builder = Algo.create("fi.frm.DataSetRowCollector").createDataSetBuilder(rowMeta);
        this.maxRows = maxCollectRows;
        this.summeryModel = new ReconDiffSummeryModel();
        this.paramModel = paramModel;
    }

    public ReconDiffSummeryModel getSummeryModel() {
        return summeryModel;
    }

    @Override
    public boolean collectEqualRow() {
        return false;
    }

    @Override
    public boolean isStop() {
        // Example, maxRows=2: the third group raises the count to 3 without being stored, and from
        // then on this returns true, so later groups are not even counted.
        return this.collectedRows >= (this.maxRows + 1);
    }

    @Override
    protected void handleRow(Row groupRow, BigDecimal leftSum, BigDecimal rightSum) {
        // Groups past the limit are neither appended nor summed, so the summary covers only the
        // stored rows.
        if (this.collectedRows <= maxRows) {
            this.builder.append(groupRow);
            super.sumRowAmt(this.summeryModel, groupRow, leftSum, rightSum);
        }
    }

    @Override
    public void calcEqualsAmount(DetailDcEnum dcEnum, BigDecimal amount) {
        // Amounts of matches that were not collected as rows go straight into the summary as equal
        // on both sides.
        this.summeryModel.incrAmount(dcEnum.getValue(), true, true, amount);
    }

    @Override
    public Object finishWithResult(RelationDataParam3 detailParam) {
        // Returns the cache id. The same id is also stored under the key batchNo plus
        // ".detail.row", with the task id as the field.
        DataSet dataSet = this.builder.build();
        TaskInfo taskInfo = this.paramModel.getTaskInfo();
        CachedDataSet cache = dataSet.cache(CacheHint.getDefault());
        String cacheId = cache.getCacheId();
        AppCacheHelper.putTaskCache(taskInfo.getBatchNo() + ".detail.row", taskInfo.getId() + "", cacheId);
        // The flag is true once more than maxRows groups were counted, that is, once one was dropped.
        AppCacheHelper.putResultCache("DETAIL_NOT_ALL:" + taskInfo.getId(), Boolean.toString(this.collectedRows > this.maxRows));
        AppCacheHelper.addList(paramModel.getTaskInfo().getId()+".detail.summery",
                SerializationUtils.toJsonString(this.summeryModel));
        return cacheId;
    }
}
