/*
 * Runs the completion step for one reconciliation plan entry after one of its rule entries has
 * fetched business data. A distributed lock keyed by the task entry id serialises these checks.
 * Only a caller that finds every rule entry of the plan entry done goes on. That caller unions the
 * cached business data sets, summarises them and fetches general-ledger amounts through a
 * reconciliation tab service. It then joins the two and records pass or fail for the plan entry. A
 * second lock keyed by the task id then decides whether the whole task is finished. Any Throwable
 * sets the task to ERROR and returns false; other paths return true.
 */
package kd.fi.frm.mservice.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.ReconTabServiceExecutor;
import kd.fi.frm.mservice.impl.AbstractReconTabService;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.ReconServiceHelper;

public class ReconBizDataRuleEntryTask extends ReconServiceHelper implements Callable<Boolean> {
    private final static Log logger = LogFactory.getLog(ReconBizDataRuleEntryTask.class);

    private ReconciliationParamModel paramModel;

    /**
     * Compared with AssistTypeEnum.Acct's value to choose the account-only path (no assist
     * mapping) or the assist-dimension path.
     */
    private Integer reconTab;
    //方案分录
    private BizReconPlanDetailModel planDetailModel;

    /**
     * Keeps the caller's param model instance itself. The analyze-mode setter below therefore acts
     * on the object the caller also holds.
     */
    public ReconBizDataRuleEntryTask(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, int reconTab) {
        this.paramModel = paramModel;
        if (paramModel.isAnalyzeMode()) {
            paramModel.setAnalyzeMode();
        }
        this.reconTab = reconTab;
        this.planDetailModel = planDetailModel;
    }

    @Override
    public Boolean call() throws Exception {
        // The task entry id keys both the per-entry lock name and the lookup of cached business
        // data set ids.
        Long taskEntryId = planDetailModel.getTaskEntryId();

        TaskInfo taskInfo = paramModel.getTaskInfo();

        try {
            // Every rule-entry consumer of the same plan entry calls this method. A caller waits for
            // the lock (up to the reconciliation timeout), so the last rule entry to finish always
            // gets its completion check after an earlier holder's.
            DLock lock = DLock.create("fi.frm.task.entry.FINISH." + taskEntryId);
            try {
                // The timeout setting is multiplied by 1000 to give milliseconds; for example, 600
                // becomes 600000. If the lock is not obtained, the method skips all work and still
                // returns true.
                boolean getLock = lock.tryLock(AbstractReconciliationService.getMAX_THREDTOMEOUT() * 1000L);
                if (getLock) {
                    logger.info("获取到分录结束更新状态锁，开始处理数据, taskEntryId = {}", taskEntryId);
                    // Callers that see unfinished rule entries fall through and return true
                    // without merging. Only the check that sees all of them finished does the
                    // merge.
                    boolean flagFinish = TaskDao.isExecutePlanEntryFinish(taskEntryId);

                    if (flagFinish) {
                        logger.info("方案分录业务取数完成,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());

                        // If TaskDao reports the task over, this entry is neither merged nor
                        // recorded, and the call returns true.
                        if (TaskDao.isTaskOver(taskInfo)) {
                            return true;
                        }

                        String taskCache = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString());
                        TaskInfo cacheTaskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);
                        // The cached task copy serves only as proof that the task cache still
                        // exists. A missing entry throws, and the catch below turns that into task
                        // ERROR.
                        if (cacheTaskInfo == null) {
                            throw new KDBizException(ResManager.loadKDString("对账任务缓存数据已丢失，请重新发起对账",
                                    "ReconBizDataRuleEntryTask_1", "fi-frm-mservice"));
                        }
                        logger.info("方案分录开始合并业务和总账数据,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());
                        // 设置方案分录的借贷余额方向
                        Map<Long, Integer> dcMap = ReconServiceHelper.getDCMap(Collections.singletonList(planDetailModel));
                        ReconServiceHelper.setDc(planDetailModel, dcMap);

                        Set<String> taskEntryDetailCachedId = TaskDao.getTaskEntryDetailCachedId(taskEntryId);

                        // Stays null when no cache ids are recorded, and is then passed to
                        // sumDataSet as null.
                        DataSet bizDataSet = null;
                        //需要查询基础资料名称的辅助项ID
                        Map<String, Set<Long>> needQueryBasedata = new HashMap<>(10);
                        if (reconTab != AssistTypeEnum.Acct.getValue()) {
                            Map<String, Integer> originAssistIndexMap = planDetailModel.getBizAssistIndexMap();
                            Map<Long, Map<Integer, String>> assistIndexMap = new HashMap<>();
                            Map<Integer, String> indexAssitMap = new HashMap<>(10);
                            // Inverts the name-to-index map into index-to-name, for example
                            // {"a":1,"b":2} becomes {1:"a",2:"b"}. It is keyed by plan detail id
                            // as getBizDataBaseDataMap expects.
                            originAssistIndexMap.forEach((k, v) -> {
                                indexAssitMap.put(v, k);
                            });
                            assistIndexMap.put(planDetailModel.getId(), indexAssitMap);
                            for (String id : taskEntryDetailCachedId) {
                                CachedDataSet cacheDataSet = Algo.getCacheDataSet(id);
                                // Assist ids are collected from each cached set before conversion.
                                // needQueryBasedata then holds, per assist name, the ids whose
                                // base data names must be looked up.
                                getBizDataBaseDataMap(planDetailModel.getId(), assistIndexMap, needQueryBasedata, cacheDataSet);


                                if (bizDataSet == null) {
                                    // Cached sets are unioned one after another in the iteration
                                    // order of the id set.
                                    bizDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
                                } else {
                                    bizDataSet = bizDataSet.union(cacheDataSet.toDataSet(Algo.create("frm"), false));
                                }
                            }
                        } else {
                            // The account tab skips assist id collection, so needQueryBasedata
                            // stays empty here.
                            for (String id : taskEntryDetailCachedId) {
                                CachedDataSet cacheDataSet = Algo.getCacheDataSet(id);
                                if (bizDataSet == null) {
                                    bizDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
                                } else {
                                    bizDataSet = bizDataSet.union(cacheDataSet.toDataSet(Algo.create("frm"), false));
                                }
                            }
                        }


                        /**
                         * 按勾选核算维度进行汇总数据
                         */
                        DataSet sumDataSet = sumDataSet(bizDataSet, paramModel, planDetailModel.getBalanceDc(), needQueryBasedata, planDetailModel.getBizAssistIndexMap());

                        // 初始化定制化日志缓存
                        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
                        long orgId = taskInfo.getOrgId();
                        if (paramModel.isApi()) {
                            // API calls use the first element of the param model's org id set
                            // instead of the task's org. An empty set throws and ends in task
                            // ERROR.
                            orgId = paramModel.getOrgIds().toArray(new Long[]{})[0];
                        }
                        /**
                         * 方案、获取总账余额表数据
                         */
                        BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, taskInfo.getAppId(), paramModel.getPeriodId(), null);
                        if (planModel == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString("组织[%s]未获取到对账方案", "ReconBizDataRuleEntryTask_2",
                                    "fi-frm-mservice"), orgId));
                        }
                        // The service implementation is chosen by the plan entry's assist type and
                        // supplies the general-ledger amounts.
                        AbstractReconTabService reconTabService = ReconTabServiceExecutor.serviceBuilder(planDetailModel.getAssistType())
                                .planModel(planModel).paramModel(paramModel).detailModel(planDetailModel)
                                .build();
                        DataSet glDataSet = reconTabService.getGlAmount();
                        if (reconTab != AssistTypeEnum.Acct.getValue()) {
                            //业务数据辅助属性映射
                            sumDataSet = reconTabService.bizAssistDataMapping(sumDataSet);
                        } else {
                            // In place of the assist mapping done on the other branch, eight null
                            // columns app_show_assist1 to app_show_assist8 are added to the
                            // summary set.
                            sumDataSet = sumDataSet.addNullField(new String[]{"app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4",
                                    "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8"});
                        }

                        // Returns whether business and ledger amounts agree for this plan entry.
                        // False records the entry as fail, true as Pass.
                        boolean reconEqual = joinDataSet(paramModel, planModel, planDetailModel, sumDataSet, glDataSet, reconTab);
                        logger.info("方案分录总账取数完成,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());
                        if (!reconEqual) {
                            TaskDao.finishExecutePlanEntry(taskInfo.getId(), planDetailModel.getId(), ReconcilationResultEnum.fail);

                            // For the OnlyStatus data type, the first failing plan entry
                            // immediately marks the whole task FINISHED with a fail result.
                            if (paramModel.getDataType() == DataTypeEnum.OnlyStatus) {
                                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                                        ReconcilationResultEnum.fail, taskInfo.getStatus(),
                                        TaskStatusEnum.FINISHED, null, null);
                            }
                        } else {
                            TaskDao.finishExecutePlanEntry(taskInfo.getId(), planDetailModel.getId(), ReconcilationResultEnum.Pass);
                        }
                        // Serialises the task-level completion check across plan entries of the
                        // same task, waiting at most 5000 ms. If the wait runs out, the check is
                        // skipped for this call.
                        DLock taskFinishLock = DLock.create("fi.frm.task.FINISH." + taskInfo.getId());
                        try {
                            if (taskFinishLock.tryLock(5000)) {
                                if (TaskDao.isTaskOver(taskInfo)) {
                                    return true;
                                }
                                // When every plan entry is finished, the task is set to FINISHED
                                // at 100 percent, both on this object and through the cache and
                                // database update.
                                if (TaskDao.isTaskAllFinish(taskInfo.getId())) {
                                    logger.info("分布式对账任务[{}]全部完成，更新任务状态...", taskInfo.getId());
                                    taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
                                    taskInfo.setPercent(100);
                                    AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                                            null, null, TaskStatusEnum.FINISHED, null,
                                            null);
                                }
                            }
                        } finally {
                            taskFinishLock.unlock();
                        }
                    }

                }
            } finally {
                lock.unlock();
            }
            return true;
        } catch (Throwable e) {
            logger.error("对账获取业务数据ID报错", e);
            String errorMsgTag = ThrowableHelper.toString(e);
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
                    new String[]{errorMsgTag, errorMsgTag});
        }
        return false;
    }

    /**
     * For each assist index from 1 to 8, reads column assist{i}_app in every row and adds
     * non-null, non-zero ids to the set of that index's assist name. The scan of a row stops at
     * the first index with no name. With names at {1,2,4}, for example, index 4 is never read. A
     * set is created for each reached name even if it gets no ids. A non-Long id fails the cast
     * with ClassCastException.
     */
    private void getBizDataBaseDataMap(Long plandetailid, Map<Long, Map<Integer, String>> assistIndexMap, Map<String, Set<Long>> needQueryBasedata,
                                       CachedDataSet cacheDataSet) {
        // Loads every row of the cached set into memory at once.
        List<Row> list = cacheDataSet.getList(0, cacheDataSet.getRowCount());
        for (Row row : list) {
            Map<Integer, String> indexAssistMap = assistIndexMap.get(plandetailid);
            for (int i = 1; i <= 8; i++) {
                Object assistId = row.get("assist" + i + "_app");
                if (indexAssistMap.get(i) == null) {
                    break;
                }
                Set<Long> assistIdSet = needQueryBasedata.computeIfAbsent(indexAssistMap.get(i), k -> new HashSet<>(20));
                if (assistId !=null && !Objects.equals(assistId,0L)) {
                    assistIdSet.add((Long) assistId);
                }
            }
        }
    }



}
