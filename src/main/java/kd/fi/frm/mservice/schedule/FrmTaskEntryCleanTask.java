/*
 * Scheduled job that deletes old reconciliation task records: rows whose begin time is on or
 * before a cutoff some months before now. The cutoff defaults to six months and can be set through
 * the "month" job parameter. Detail rows are removed first and entry rows second. Each pass reads
 * ids from one query and deletes them by id in batches of 1999 while it is still reading.
 */
package kd.fi.frm.mservice.schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.frm.common.util.DateUtil;

public class FrmTaskEntryCleanTask extends AbstractTask {
    private static final int DEFAULT_MONTH = 6;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        int month = DEFAULT_MONTH;
        Object monthObj = map.get("month");
        if (monthObj != null) {
            // The value is parsed from its string form, so both Integer and String parameters
            // work. A non-numeric value throws NumberFormatException and no row is deleted.
            month = Integer.parseInt(String.valueOf(monthObj));
        }
        // With the default of 6, the cutoff is six months before the current time. The "<=" in
        // both queries also removes rows whose begin time equals the cutoff.
        Date startDate = DateUtil.addMonth(new Date(), -1 * month);

        // 1.清理任务明细数据
        SqlBuilder detailbuilder = new SqlBuilder();
        detailbuilder.append("select fdetailid from t_frm_task_detail where fdetailbegin<=?", startDate);
        List<Object[]> detailEntryIds = new ArrayList<>();
        try (DataSet detailEntityDataSet = DB.queryDataSet("FrmTaskEntryCleanTask_detail", DBRoute.of("fi"), detailbuilder)) {
            for (Row row : detailEntityDataSet) {
                detailEntryIds.add(new Object[]{row.getLong("fdetailid")});
                // 分批删除
                if (detailEntryIds.size() == 1999) {
                    // Each element is a one-id parameter array, so one batch runs 1999 single-row
                    // deletes. The list is then cleared and reused for the next batch.
                    DB.executeBatch(DBRoute.of("fi"), "delete from t_frm_task_detail where fdetailid = ?", detailEntryIds);
                    detailEntryIds.clear();
                }
            }
        }
        // Flushes the remainder. For example, 4500 ids give two batches of 1999 inside the loop
        // and a final batch of 502 here. With no matches, nothing is executed.
        if (detailEntryIds.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), "delete from t_frm_task_detail where fdetailid = ?", detailEntryIds);
        }

        // 2.清理任务分录数据
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fentryid from t_frm_task_entry where fentrybegin<=?", startDate);
        List<Object[]> entryIds = new ArrayList<>();
        try (DataSet entryDataSet = DB.queryDataSet("FrmTaskEntryCleanTask_entry", DBRoute.of("fi"), builder)) {
            for (Row row : entryDataSet) {
                entryIds.add(new Object[]{row.getLong("fentryid")});
                // Same batching as the detail pass, applied to entry ids under the same cutoff.
                if (entryIds.size() == 1999) {
                    DB.executeBatch(DBRoute.of("fi"), "delete from t_frm_task_entry where fentryid = ?", entryIds);
                    entryIds.clear();
                }
            }
        }
        if (entryIds.size() > 0) {
            DB.executeBatch(DBRoute.of("fi"), "delete from t_frm_task_entry where fentryid = ?", entryIds);
        }
    }

}
