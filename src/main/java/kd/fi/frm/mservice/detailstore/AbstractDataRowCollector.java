/*
 * Base collector that counts the groups it receives and passes each row to a subclass's handleRow
 * under one lock. It stops accepting groups once isStop turns true. It also offers sumRowAmt,
 * which adds a top-level row's left and right amounts to a summary model split by debit or credit
 * side.
 */
package kd.fi.frm.mservice.detailstore;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.util.FrmRowUtil;

public abstract class AbstractDataRowCollector implements IDataRowCollector {
    /**
     * Makes counting and handleRow atomic when several threads collect into the same instance.
     */
    protected final Object lock = new Object();
    protected RowMeta rowMeta;

    /**
     * Counts collect calls, that is, groups, not single rows. It is raised before handleRow runs,
     * so subclasses see a count that includes the current group.
     */
    protected int collectedRows = 0;

    @Override
    public void prepare(BizReconPlanDetailModel detailModel, Set<String> metaCondFields) {
    }

    @Override
    public void destory() {

    }

    @Override
    public void collect(List<Row> groupRows, BigDecimal leftSum, BigDecimal rightSum) {
        // Checked once without the lock to skip locking cheaply, and again inside the lock because
        // another thread may have reached the limit in between.
        if (isStop()) {
            return;
        }
        synchronized (this.lock) {
            if (isStop()) {
                return;
            }
            collectedRows++;
            for (Row groupRow : groupRows) {
                handleRow(groupRow, leftSum, rightSum);
            }
        }
    }

    @Override
    public void collect(Row groupRow, BigDecimal leftSum, BigDecimal rightSum) {
        if (isStop()) {
            return;
        }
        synchronized (this.lock) {
            if (isStop()) {
                return;
            }
            collectedRows++;
            handleRow(groupRow, leftSum, rightSum);
        }
    }

    @Override
    public boolean isStop() {
        return false;
    }


    protected abstract void handleRow(Row groupRow, BigDecimal leftSum, BigDecimal rightSum);

    /**
     * Only rows with pid 0 are summed. The side is taken from bizdc, falls back to vchdc, and
     * stays -1 when neither is present. Equality uses compareTo, so 5.0 and 5.00 count as equal:
     * leftSum is then added once, flagged as equal. Otherwise leftSum and rightSum are added
     * separately, flagged as unequal.
     */
    protected void sumRowAmt(ReconDiffSummeryModel summeryModel, Row groupRow, BigDecimal leftSum, BigDecimal rightSum) {
        Long pid = groupRow.getLong("pid");
        boolean amtEqual = leftSum.compareTo(rightSum) == 0;
        if (0L == pid) {
            int dc = FrmRowUtil.getIntVal(groupRow, "bizdc", -1);
            if (dc == -1) {
                dc = FrmRowUtil.getIntVal(groupRow, "vchdc", -1);
            }
            if (amtEqual) {
                summeryModel.incrAmount(dc, true, true, leftSum);
            } else {
                summeryModel.incrAmount(dc, false, true, leftSum);
                summeryModel.incrAmount(dc, false, false, rightSum);
            }
        }
    }

}
