/*
 * Persists reconciliation tasks on three levels: the task header in frm_task, one row per plan
 * entry in t_frm_task_entry, and one row per data-rule entry in t_frm_task_detail. updateTask with
 * a plan model creates the entry and detail rows and, when MQ is on, publishes the rule-entry
 * messages. Workers then move rows through the start, finish and fail methods, and
 * isExecutePlanEntryFinish and isTaskAllFinish count unfinished rows to decide when a level is
 * done. Header status is mirrored in the app cache through AppCacheHelper, and isTaskOver reads
 * the cache before the database.
 */
package kd.fi.frm.common.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationParmUtil;

/**
 * 对账任务持久化：任务单 frm_task，方案分录 t_frm_task_entry，规则分录 t_frm_task_detail
 */
public class TaskDao {

    private static final Log logger = LogFactory.getLog(TaskDao.class);
    private static final DBRoute ROUTE = DBRoute.of("fi");
    private static final String TASK = "frm_task";
    // 分录待执行，其余状态取 TaskStatusEnum 的名称
    private static final String WAIT = "WAIT";
    /**
     * Longest error text written to ferror; failExecutePlanEntry cuts anything longer to this many
     * characters.
     */
    private static final int ERROR_LENGTH = 4000;
    /** 分布式对账的规则分录消息队列 */
    public static final String RULE_QUEUE = "fi.frm.recon_special_rule";

    /**
     * Returns null when no task row exists. A reconresult text that is not an enum constant name
     * makes valueOf throw, while an unknown taskstatus value becomes null. The error pair is
     * filled only when the brief text is non-empty.
     */
    public static TaskInfo getTaskInfo(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK,
                "id,batchno,org,appid,bookstype,glappcfg,plan,datarule,reconresult,status,taskstatus,percent,error,error_tag",
                new QFilter[]{new QFilter("id", "=", taskId)});
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(task.getLong("id"));
        info.setBatchNo(task.getString("batchno"));
        info.setOrgId(task.getLong("org"));
        info.setAppId(task.getString("appid"));
        info.setBookTypeId(task.getLong("bookstype"));
        info.setGlAppCfgId(task.getLong("glappcfg"));
        info.setPlanId(task.getLong("plan"));
        info.setDataRuleId(task.getLong("datarule"));
        String code = task.getString("reconresult");
        info.setCode(StringUtils.isEmpty(code) ? null : ReconcilationResultEnum.valueOf(code));
        info.setStatus(task.getString("status"));
        info.setTaskStatus(TaskStatusEnum.getEnum(task.getString("taskstatus")));
        info.setPercent(task.getInt("percent"));
        if (StringUtils.isNotEmpty(task.getString("error"))) {
            info.setError(new String[]{task.getString("error"), task.getString("error_tag")});
        }
        return info;
    }

    /**
     * The whole task object is loaded, changed by the callback and saved back. A missing task is
     * skipped silently, so callers get no signal that nothing was written.
     */
    private static void updateTask(Long taskId, Consumer<DynamicObject> change) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(TASK, new QFilter[]{new QFilter("id", "=", taskId)});
        if (task != null) {
            change.accept(task);
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }

    public static void updateTaskHeader(TaskInfo taskInfo) {
        updateTask(taskInfo.getId(), task -> {
            task.set("appid", taskInfo.getAppId());
            task.set("bookstype", taskInfo.getBookTypeId());
        });
    }

    public static void updateTaskReconPlan(Long taskId, Long planId, Long dataRuleId, Long glAppCfgId) {
        updateTask(taskId, task -> {
            task.set("plan", planId);
            task.set("datarule", dataRuleId);
            task.set("glappcfg", glAppCfgId);
        });
    }

    /** 把缓存中的任务状态写入任务单 */
    public static void saveTaskStatus(TaskInfo info) {
        // Writes the enum name for the result but the enum value for taskstatus, which matches
        // what getTaskInfo reads back. endtime is stamped only for FINISHED, ERROR or STOPPED, and
        // each save of a finished task stamps it again.
        updateTask(info.getId(), task -> {
            task.set("reconresult", info.getCode() == null ? null : info.getCode().name());
            task.set("status", info.getStatus());
            task.set("taskstatus", info.getTaskStatus() == null ? null : info.getTaskStatus().getValue());
            task.set("percent", info.getPercent());
            String[] error = info.getError();
            task.set("error", error == null ? null : error[0]);
            task.set("error_tag", error == null ? null : error[1]);
            if (isOver(info.getTaskStatus())) {
                task.set("endtime", new Date());
            }
        });
    }

    /**
     * Looks the batch number up from frm_task because the cache is keyed by batch and task id.
     * failTask instead takes the batch number from the caller and skips that query.
     */
    public static void finishTask(Long taskId, ReconcilationResultEnum code) {
        AppCacheHelper.updateTaskStatusWithDB(getBatchNo(taskId), String.valueOf(taskId), code, null,
                TaskStatusEnum.FINISHED, null, null);
    }

    public static void failTask(String batchNo, Long taskId) {
        AppCacheHelper.updateTaskStatusWithDB(batchNo, String.valueOf(taskId), ReconcilationResultEnum.error, null,
                TaskStatusEnum.ERROR, null, null);
    }

    private static String getBatchNo(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne(TASK, "batchno", new QFilter[]{new QFilter("id", "=", taskId)});
        return task == null ? null : task.getString("batchno");
    }

    public static boolean isOver(TaskStatusEnum status) {
        return TaskStatusEnum.FINISHED == status || TaskStatusEnum.ERROR == status || TaskStatusEnum.STOPPED == status;
    }

    /** 任务已完成、异常或被中断 */
    public static boolean isTaskOver(TaskInfo taskInfo) {
        // A null task counts as still running.
        if (taskInfo == null) {
            return false;
        }
        // The cached Base64 copy is preferred; the database row is read only when the cache holds
        // nothing for this batch and task.
        String value = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
        TaskInfo current = StringUtils.isNotEmpty(value) ? SerializationUtils.deSerializeFromBase64(value)
                : getTaskInfo(taskInfo.getId());
        return current != null && isOver(current.getTaskStatus());
    }

    /**
     * 按方案分录建任务分录，按其取数规则分录建规则分录，返回规则分录数；
     * 开启 MQ 时每条规则分录发一条消息，只取总账数据的方案分录发一条
     */
    public static int updateTask(Long taskId, Long orgId, BizReconPlanModel planModel, ReconciliationParamModel paramModel,
                                 DynamicObject dataRule) {
        List<Object[]> entryRows = new ArrayList<>();
        List<Object[]> detailRows = new ArrayList<>();
        List<Map<String, Object>> messages = new ArrayList<>();
        // Serialized once and shared by every message built in this call.
        String reconParam = paramModel.isEnableMq() ? SerializationUtils.toJsonString(paramModel) : null;
        // Example: three plan entries, one with no accounts and not Assist, one yielding two rule
        // params and one yielding none. This gives two entry rows and two detail rows, returns 2,
        // and with MQ on sends 2 + 1 = 3 messages.
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            // 非核算维度且无科目的方案分录不执行
            if (detail.getAccountIds().isEmpty() && AssistTypeEnum.Assist != detail.getAssistType()) {
                continue;
            }
            long entryId = DB.genLongId("t_frm_task_entry");
            // Set before the detail is serialized into planDetail below, so each message carries
            // the task entry id its worker updates.
            detail.setTaskEntryId(entryId);
            entryRows.add(new Object[]{entryId, taskId, detail.getId(), WAIT});
            List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detail, dataRule,
                    detail.getAmountTypeList(), paramModel, orgId, planModel.getReconAmountType());
            for (BizDataParam param : params) {
                detailRows.add(new Object[]{DB.genLongId("t_frm_task_detail"), entryId,
                        param.getSourceConfig().getRuleEntryId(), WAIT});
            }
            if (!paramModel.isEnableMq()) {
                continue;
            }
            String planDetail = SerializationUtils.toJsonString(detail);
            // A plan entry without rule entries still gets one message flagged onlyGlData. It has
            // no detail rows, so isExecutePlanEntryFinish finds nothing unfinished for it.
            if (params.isEmpty()) {
                messages.add(message(taskId, planModel, dataRule, reconParam, detail, planDetail, null, paramModel));
            }
            for (BizDataParam param : params) {
                messages.add(message(taskId, planModel, dataRule, reconParam, detail, planDetail, param, paramModel));
            }
        }
        // Entry rows are inserted before detail rows, after all ids are generated. Messages are
        // published only after both inserts, so the rows exist once messages go out.
        DB.executeBatch(ROUTE, "insert into t_frm_task_entry (fentryid, fid, fplanentryid, fstatus) values (?, ?, ?, ?)", entryRows);
        DB.executeBatch(ROUTE, "insert into t_frm_task_detail (fdetailid, fentryid, fruleentryid, fstatus) values (?, ?, ?, ?)", detailRows);
        if (!messages.isEmpty()) {
            MessagePublisher publisher = MQFactory.createSimplePublisher("fi", RULE_QUEUE);
            messages.forEach(publisher::publish);
            logger.info("对账任务{}发送规则分录消息{}条", taskId, messages.size());
        }
        // Counts detail rows, not messages. With MQ on, the message count can exceed this by one
        // for each plan entry that has no rule entries.
        return detailRows.size();
    }

    /** 规则分录消息，param 为空时只取总账数据 */
    private static Map<String, Object> message(Long taskId, BizReconPlanModel planModel, DynamicObject dataRule, String reconParam,
                                               BizReconPlanDetailModel detail, String planDetail, BizDataParam param,
                                               ReconciliationParamModel paramModel) {
        // Worker payload: models travel as JSON strings, and the business-data keys are added only
        // when a rule entry is given.
        Map<String, Object> message = new HashMap<>(16);
        message.put("taskId", taskId);
        message.put("dataRuleId", dataRule.getLong("id"));
        message.put("reconAmountType", planModel.getReconAmountType());
        message.put("reconParam", reconParam);
        message.put("planDetailModel", planDetail);
        message.put("reconTab", detail.getAssistType().getValue());
        message.put("onlyGlData", param == null);
        if (param != null) {
            message.put("bizParam", SerializationUtils.toJsonString(param));
            message.put("bizConfig", SerializationUtils.toJsonString(param.getSourceConfig()));
            Set<Long> bizOrgIds = paramModel.getBizOrgIds();
            // Copied into a new HashSet so the message does not share the caller's set.
            message.put("bizOrgIds", bizOrgIds == null ? null : new HashSet<>(bizOrgIds));
        }
        return message;
    }

    /**
     * The fstatus = WAIT guard lets only the first start take effect. Entry and detail rows store
     * enum names or WAIT, unlike frm_task.taskstatus, which stores the enum values.
     */
    public static void startExecutePlanEntry(Long taskId, Long planEntryId) {
        // 分布式时同一方案分录的多条消息只记第一次开始
        DB.execute(ROUTE, "update t_frm_task_entry set fstatus = ?, fentrybegin = ? where fid = ? and fplanentryid = ? and fstatus = ?",
                TaskStatusEnum.DOING.name(), new Date(), taskId, planEntryId, WAIT);
    }

    public static void finishExecutePlanEntry(Long taskId, Long planEntryId, ReconcilationResultEnum code) {
        // No status guard: finishing overwrites whatever state the entry had, including ERROR. A
        // null code stores a null result.
        DB.execute(ROUTE, "update t_frm_task_entry set fstatus = ?, fresult = ?, fentryend = ? where fid = ? and fplanentryid = ?",
                TaskStatusEnum.FINISHED.name(), code == null ? null : code.name(), new Date(), taskId, planEntryId);
    }

    public static void failExecutePlanEntry(Long taskId, Long planEntryId, String error) {
        // Cut to ERROR_LENGTH characters; a null error is written as null.
        if (error != null && error.length() > ERROR_LENGTH) {
            error = error.substring(0, ERROR_LENGTH);
        }
        DB.execute(ROUTE, "update t_frm_task_entry set fstatus = ?, fresult = ?, ferror = ?, fentryend = ? where fid = ? and fplanentryid = ?",
                TaskStatusEnum.ERROR.name(), ReconcilationResultEnum.error.name(), error, new Date(), taskId, planEntryId);
    }

    public static void startExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        // Detail rows are matched by task entry id and rule entry id together.
        DB.execute(ROUTE, "update t_frm_task_detail set fstatus = ?, fdetailbegin = ? where fentryid = ? and fruleentryid = ?",
                TaskStatusEnum.DOING.name(), new Date(), taskEntryId, ruleEntryId);
    }

    public static void finishExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId, int dataSize, String cachedId) {
        // The fcachedid saved here is what getTaskEntryDetailCachedId later collects for the plan
        // entry.
        DB.execute(ROUTE, "update t_frm_task_detail set fstatus = ?, fdatasize = ?, fcachedid = ?, fdetailend = ? where fentryid = ? and fruleentryid = ?",
                TaskStatusEnum.FINISHED.name(), dataSize, cachedId, new Date(), taskEntryId, ruleEntryId);
    }

    public static void failExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        DB.execute(ROUTE, "update t_frm_task_detail set fstatus = ?, fdetailend = ? where fentryid = ? and fruleentryid = ?",
                TaskStatusEnum.ERROR.name(), new Date(), taskEntryId, ruleEntryId);
    }

    /** 方案分录的规则分录是否都已取数完成 */
    public static boolean isExecutePlanEntryFinish(Long taskEntryId) {
        // Counts rows that are not FINISHED, so WAIT, DOING and ERROR all block. An entry with no
        // detail rows counts as finished.
        return count("select count(1) cnt from t_frm_task_detail where fentryid = ? and fstatus <> ?",
                taskEntryId, TaskStatusEnum.FINISHED.name()) == 0;
    }

    /** 任务的方案分录是否都已完成 */
    public static boolean isTaskAllFinish(Long taskId) {
        // Same count over plan entries. A skipped plan entry has no row and does not block, and a
        // task with no entries counts as finished.
        return count("select count(1) cnt from t_frm_task_entry where fid = ? and fstatus <> ?",
                taskId, TaskStatusEnum.FINISHED.name()) == 0;
    }

    private static long count(String sql, Object... params) {
        try (DataSet ds = DB.queryDataSet("TaskDao.count", ROUTE, sql, params)) {
            // count(1) without grouping returns exactly one row, so next() is read once without a
            // check; the try closes the DataSet.
            return ds.next().getLong("cnt");
        }
    }

    /** 方案分录下各规则分录的业务数据缓存id */
    public static Set<String> getTaskEntryDetailCachedId(Long taskEntryId) {
        Set<String> ids = new HashSet<>(8);
        try (DataSet ds = DB.queryDataSet("TaskDao.cachedId", ROUTE,
                "select fcachedid from t_frm_task_detail where fentryid = ?", taskEntryId)) {
            for (Row row : ds) {
                String id = row.getString("fcachedid");
                // Null and blank ids are dropped, and the set collapses ids shared by several rule
                // entries.
                if (id != null && !id.trim().isEmpty()) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
