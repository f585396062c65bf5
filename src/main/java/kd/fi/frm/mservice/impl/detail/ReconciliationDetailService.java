/*
 * Runs a whole detail reconciliation task. It loads the vouchers, from gl_voucher or from a
 * configured report GL table, and caches them under an id stored on param. It then runs the
 * DetailService4DAP pass and the CAS pass in order. After each pass the cache is replaced by the
 * vouchers that pass left unrelated, so the later steps see only the rest. dealOnlyHandVch handles
 * the remaining vouchers, an optional relation step follows, and the task is then marked finished.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.algo.NotInFilterFunction;
import kd.fi.frm.mservice.impl.ReconServiceHelper;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

public class ReconciliationDetailService extends AbstractDetailService {

    private static Log logger = LogFactory.getLog(ReconciliationDetailService.class);

    public ReconciliationDetailService(ReconciliationParamModel paramModel, RelationDataParam3 glParam) {
        super(glParam, paramModel);
    }

    @Override
    public void execute() {
        super.execute();
        if (!prepared) {
            return;
        }
        TaskInfo taskInfo = paramModel.getTaskInfo();
        String taskId = String.valueOf(taskInfo.getId());

        try {
            DataSet allVchDataSet = null;

            DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
            // 先在总账表中取数据, 如果有，直接从总账表取
            if (bizAppRefGlConfig == null) { // 该应用没配置总账表，就从总账取出
                // Only an account assist type or a non-empty assgrp set reads gl_voucher.
                // Otherwise no voucher dataset exists and no cache id is set.
                if (AssistTypeEnum.Acct == paramModel.getAssistTypeEnum() || param.getAssgrpSet().size() > 0) {
                    allVchDataSet = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), this.getClass().getName() + System.currentTimeMillis(), "gl_voucher", selector, comDapFilters.toArray(new QFilter[0]), null);
                    allVchDataSet = allVchDataSet.filter("billstatus in ('B','C')"); // 过滤审核后的信息
                    // 剔除关联过的凭证id
                    if (reverseRelationVchIds.size() > 0) {
                        allVchDataSet = allVchDataSet.filter(new NotInFilterFunction(reverseRelationVchIds, "id"));
                    }
                    // Adds rptvchid and rptvchno as null columns so that readers of these fields
                    // find them.
                    allVchDataSet = allVchDataSet.addNullField(new String[]{"rptvchid", "rptvchno"});

                }
            } else {
                RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig, param, paramModel.getDetailTypeEnum());
                allVchDataSet = glService.executeForDetail(indexVchMap, vchIndexMap); // 从总账表取数据
            }

            String vchDataSetCacheId = null;
            if (allVchDataSet != null) {
                // The cache id stays null without a dataset, and filterRelateVch then returns null
                // for each pass.
                vchDataSetCacheId = ReconServiceHelper.transferToCache(allVchDataSet, paramModel.getTaskInfo().getId(), detailModel.getId());
                param.setVchCacheDataSetId(vchDataSetCacheId);
            }

            if (group.isEmpty()) {
                // With no bill group there is nothing to match, so only the voucher handling runs.
                dealOnlyHandVch(vchDataSetCacheId);
            } else {
                // Computed before the DAP pass. That pass runs only if group is still non-empty
                // afterwards.
                Map<String, List<BizDataParam>> casBizDataParam = getCasBizDataParam(group);

                AbstractDetailService detailService = null;
                if (!group.isEmpty()) {
                    detailService = new DetailService4DAP(param, paramModel);
                    detailService.execute();

                    //过滤已经关联上的凭证
                    allVchDataSet = filterRelateVch(vchDataSetCacheId, detailService);
                    // Re-caches the reduced set so that the CAS pass and dealOnlyHandVch work only
                    // on unrelated vouchers.
                    if (allVchDataSet != null) {
                        vchDataSetCacheId = ReconServiceHelper.transferToCache(allVchDataSet, paramModel.getTaskInfo().getId(), detailModel.getId());
                        param.setVchCacheDataSetId(vchDataSetCacheId);
                    }

                }
                //判断是否需要CAS
                if (casBizDataParam.size() > 0) {
                    detailService = new DetailService4NotDAP(param, paramModel, casBizDataParam);
                    detailService.execute();
                    //过滤已经关联上的凭证
                    allVchDataSet = filterRelateVch(vchDataSetCacheId, detailService);
                    if (allVchDataSet != null) {
                        vchDataSetCacheId = ReconServiceHelper.transferToCache(allVchDataSet, paramModel.getTaskInfo().getId(), detailModel.getId());
                        param.setVchCacheDataSetId(vchDataSetCacheId);
                    }
                }

                // A non-null service means at least one pass ran. If neither pass ran,
                // dealOnlyHandVch is skipped.
                if (detailService != null) {
                    dealOnlyHandVch(vchDataSetCacheId);
                }
            }

            // 勾账
            if (param.isRelation()) {
                relation(taskId, paramModel.getPlanDetailId());
            }

            // Reached only when every step succeeded, so a failure leaves the task without the
            // FINISHED status.
            String batchNo = taskInfo.getBatchNo();
            // 更新任务状态
            AppCacheHelper.updateTaskStatusWithDB(batchNo, taskId, ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
        } catch (Throwable e) {
            // Any Throwable is logged with the app id and rethrown as KDBizException with its
            // text.
            logger.error("明细表对账报错:应用Id:" + param.getAppId() + ",错误信息:", e);
            throw new KDBizException(ThrowableHelper.toString(e));
        } finally {
            // In analyze mode the logs are stored in the frm app cache under frmLogger plus the
            // task id, whether or not the run failed.
            if (paramModel.isAnalyzeMode()) {
                IAppCache cache = AppCache.get("frm");
                cache.put("frmLogger" + taskInfo.getId(), paramModel.getFrmLogger().getLogs());
            }
        }

    }

    /**
     * Reloads the cached vouchers and drops every row whose id the given pass related. It returns
     * null when there is no cache id, and the rows unfiltered when nothing was related.
     */
    private DataSet filterRelateVch(String vchDataSetCacheId, AbstractDetailService detailService) {
        if (vchDataSetCacheId == null) {
            return null;
        }
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(vchDataSetCacheId);
        DataSet allVchDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
        if (allVchDataSet == null) {
            return null;
        }

        Set<Long> allRelateVchIds = detailService.getAllRelateVchIds();
        if (allRelateVchIds.size() > 0) {
            allVchDataSet = allVchDataSet.filter(new NotInFilterFunction(allRelateVchIds, "id"));
        }

        return allVchDataSet;
    }

}
