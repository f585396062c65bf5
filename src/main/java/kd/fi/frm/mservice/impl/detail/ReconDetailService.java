/*
 * Builds the detail rows of a reconciliation by matching business-bill amounts against
 * general-ledger voucher amounts, debit side and credit side apart. execute first prepares the run
 * and picks a row collector. It then loads voucher data (executeForGlData) and business data
 * (executeForBizData) and reads the DAP links between bills and vouchers. analyseDap turns those
 * links into numbered groups of related bills and vouchers, and handleDCDataSet feeds both sides
 * to a group-comparison engine that hands each group to the shared collector. Task progress goes
 * to the cache and database as it runs, and several steps stop early once TaskDao reports the task
 * over.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.CASService;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.algo.NotInFilterFunction;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.datamatch.CollectionCompGroupEngine;
import kd.fi.frm.mservice.datamatch.IGroupDataHandler;
import kd.fi.frm.mservice.detailstore.DataSetRowCollector;
import kd.fi.frm.mservice.detailstore.DataSumCollector;
import kd.fi.frm.mservice.detailstore.ExportExcelCollector;
import kd.fi.frm.mservice.detailstore.IDataRowCollector;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptBizDataQueryService;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

/**
 * 差异明细
 */
public class ReconDetailService extends AbstractReconDetailService {

    /**
     * Class-wide logger used for the timing lines that bracket each query and matching phase.
     */
    private static final Log logger = LogFactory.getLog(ReconDetailService.class);

    // 凭证id是否为str类型
    private boolean isIdStrType = false;
    /**
     * Table of assist-group master ids, later joined to the real data ids, built by
     * dealAssistFilterInfo only when needJoinAssistGroup is set; each business query gets a copy
     * of it, and execute closes it at the end.
     */
    private DataSet assistMasterDataSet = null;
    /**
     * Set by dealAssistFilterInfo from the shape of the assist table; when true, executeForBizData
     * registers an assist-group filter on every business query service.
     */
    protected boolean needJoinAssistGroup = false;

    /**
     * Sink for every detail row the matching produces; execute chooses the type, and it is only
     * finished once, at the end of execute.
     */
    private IDataRowCollector dataRowCollector;


    /**
     * The model and the GL parameter are stored before buildParam runs, because buildParam reads
     * them through the inherited fields.
     */
    public ReconDetailService(ReconciliationParamModel model, RelationDataParam3 glParam) {
        paramModel = model;
        this.param = glParam;

        // When the model is already in analyze mode, its setter is called again so that its own
        // analyze-mode state is applied before the parameters are built.
        if (paramModel.isAnalyzeMode()) {
            paramModel.setAnalyzeMode();
        }

        buildParam();
    }


    /**
     * Runs the whole detail reconciliation, and the order of steps matters: isIdStrType is only
     * set inside executeForGlData, so GL data is always loaded before analyseDap reads that flag.
     */
    @Override
    public void execute() {
        boolean prepared;
        try {
            // prepare's result is kept but only checked after the collector is built, so the
            // collector is prepared even when prepare returns false.
            prepared = prepare();
            //初始化   dataRowCollector
            if (this.param.isExport()) {
                // Export writes to an Excel collector; the mode argument is 2 when all rows are
                // shown and 1 otherwise.
                dataRowCollector = new ExportExcelCollector(paramModel, param.isShowAll() ? 2 : 1);
            } else if (!this.param.isExport() && this.param.isShowAll()) {
                // The row limit comes from a system property with a default of 1000; a value that
                // is not a number throws here and is wrapped as the prepare error below.
                int maxShowLimit = Integer.parseInt(System.getProperty("prop.fi.ai.recon.detaillimit", "1000"));
                dataRowCollector = new DataSumCollector(paramModel, FRMDataSetModel.getDetailRelateRowMeta(),
                        maxShowLimit);
            } else if (!this.param.isExport()) {
                // Reached when neither export nor show-all is set; it collects detail rows up to
                // the same row limit.
                int maxShowLimit = Integer.parseInt(System.getProperty("prop.fi.ai.recon.detaillimit", "1000"));
                dataRowCollector = new DataSetRowCollector(paramModel, FRMDataSetModel.getDetailRelateRowMeta(),
                        maxShowLimit);
            }
            // The collector needs the detail model and the set of bill types before any row is
            // handed to it.
            dataRowCollector.prepare(detailModel, billTypeGroup.keySet());
        } catch (Exception e) {
            // Any failure while preparing or building the collector is rethrown as a KDException
            // with a fixed prepare error code.
            ErrorCode errCode = new ErrorCode("PREPARE METHOD",
                    ResManager.loadKDString("业务对账准备工作出错", "AbstractReconciliationService_2", "fi-frm-mservice"));
            throw new KDException(e, errCode);
        }

        // A false result from prepare ends the run quietly, without any task status update.
        if (!prepared) {
            return;
        }

        TaskInfo taskInfo = paramModel.getTaskInfo();
        // The first progress update, sent before any data is queried.
        AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 1,
                null);

        long t1, t2;
        String taskId = String.valueOf(taskInfo.getId());
        // Must run before any business query: it fills every BizDataParam with the assist filters
        // and may build assistMasterDataSet.
        dealAssistFilterInfo();
        // Base-data names for the assist values are only loaded for export.
        if (this.param.isExport()) {
            setAssistInfo(ruleParams);
        }

        // 多单据对给凭证, 走另外一个处理逻辑
        String mulBillTypeApps = FaBillParamUtils.getStringValue(null, "frm_morebill_genvch", false);
        // The parameter is a comma-separated list of app numbers; a null value gives an empty set,
        // so every app then takes the bill-by-bill branch below.
        Set<String> mulBillTypeAppSet = Arrays.stream(mulBillTypeApps != null ? mulBillTypeApps.split(",") : new String[0])
                .collect(Collectors.toSet());
        // Apps in the list load all bill types at once and analyse their DAP links together,
        // instead of one bill type at a time.
        if (mulBillTypeAppSet.contains(appMap.get(taskInfo.getAppId()))) {
            t1 = System.currentTimeMillis();
            // 记录业务单据的单据id
            Map<String, LongBitSet> groupBillIdMap = MapUtil.newHashMap(billTypeGroup.size());
            // 执行业务数据查询
            DataSet[] billDataSet = executeForBizData(groupBillIdMap);
            // The same progress value, 20, is reported after each loading step in this branch.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 20,
                    null);
            t2 = System.currentTimeMillis();
            logger.info("业务取数耗时：{}", t2 - t1);

            // 执行总账数据查询
            t1 = System.currentTimeMillis();
            DataSet[] vchDataSet = executeForGlData();
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 20,
                    null);
            t2 = System.currentTimeMillis();
            logger.info("总账取数耗时：{}", t2 - t1);

            // These tuples stay null when neither side has both bill and voucher data;
            // handleDCDataSet then runs without DAP groups.
            ThreeTuple<DataSet, DataSet, Integer> debitDapInfoTup = null;
            ThreeTuple<DataSet, DataSet, Integer> creditDapInfoTup = null;

            // 业务数据和总账数据同方向都有值时才分析dap关系
            if ((billDataSet[0] != null && vchDataSet[0] != null)
                    || (billDataSet[1] != null && vchDataSet[1] != null)) {
                // Each bill type's DAP relations are read with the bill-id set filled for that
                // type during the business query, cut to the three columns analyseDap reads, and
                // unioned into one data set.
                t1 = System.currentTimeMillis();
                DataSet dapDataSet = null;
                for (String billType : billTypeGroup.keySet()) {
                    LongBitSet billBitSet = groupBillIdMap.get(billType);
                    DataSet billDapDataSet = executeForDapData(billType, billBitSet);
                    // 剪掉无用的字段
                    billDapDataSet = billDapDataSet.select(new String[]{"entity", "sourcebillid", "voucherid"});
                    // The first bill type starts the union and later ones are appended to it.
                    if (dapDataSet == null) {
                        dapDataSet = billDapDataSet;
                    } else {
                        dapDataSet = dapDataSet.union(billDapDataSet);
                    }
                }
                t2 = System.currentTimeMillis();
                logger.info("获取dap关系耗时：{}", t2 - t1);
                // dapDataSet is null only when billTypeGroup is empty.
                if (dapDataSet != null) {
                    long analyseStart = System.currentTimeMillis();
                    // 需要两份拷贝
                    debitDapInfoTup = analyseDap(dapDataSet.copy(), isIdStrType);
                    // The credit tuple gets its own copies of both group data sets, so the debit
                    // match and the credit match each read an unused set.
                    creditDapInfoTup = new ThreeTuple<>(debitDapInfoTup.item1.copy(), debitDapInfoTup.item2.copy(), debitDapInfoTup.item3);
                    long analyseEnd = System.currentTimeMillis();
                    logger.info("分析dap关系耗时：{}", analyseEnd - analyseStart);
                }
            }

            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 20,
                    null);
            // If the task has ended meanwhile, execute returns before matching, so the collector
            // is not finished here.
            if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
                return;
            }

            // In this branch skipVchNoMatch is false, so every voucher group is written, including
            // groups with no business rows.
            t1 = System.currentTimeMillis();
            // 执行借方的数据对碰逻辑
            handleDCDataSet(false, DetailDcEnum.DEBIT, billDataSet[0], vchDataSet[0], debitDapInfoTup);
            // 执行贷方的数据对碰逻辑
            handleDCDataSet(false, DetailDcEnum.CREDIT, billDataSet[1], vchDataSet[1], creditDapInfoTup);
            t2 = System.currentTimeMillis();
            logger.info("处理数据耗时{}", t2 - t1);

        } else {
            // 一般单据对单据

            // 记录该规则所有业务单据的单据id
            LongBitSet billBitSet = BitSetFactory.createLong();
            // 先执行总账查询
            t1 = System.currentTimeMillis();
            // Voucher data is loaded once and then used up bill type by bill type: each pass
            // removes the vouchers it matched.
            DataSet[] vchDataSet = executeForGlData();
            t2 = System.currentTimeMillis();
            logger.info("凭证取数耗时{}", t2 - t1);

            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 20,
                    null);

            // With no bill types only the vouchers are matched, in the else branch further down.
            if (billTypeGroup.size() > 0) {
                // billBitSet is created once before this loop, so each business query ORs its bill
                // ids into the same set, and each DAP query also gets the ids of the bill types
                // already processed.
                for (Map.Entry<String, List<BizDataParam>> billTypeEntry : billTypeGroup.entrySet()) {
                    // 执行业务数据查询
                    t1 = System.currentTimeMillis();
                    // The first argument is an empty bill-type string; the bill type itself comes
                    // from the parameters in the entry's list.
                    DataSet[] billDataSet = executeForBizData("", billTypeEntry.getValue(), billBitSet);
                    t2 = System.currentTimeMillis();
                    logger.info("单据{}业务取数耗时{}", billTypeEntry.getKey(), t2 - t1);
                    // A task that ended during the business query stops the run; executeForBizData
                    // also returns null sides in that case.
                    if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
                        return;
                    }

                    // New tuples are built for every bill type, because the groups depend on that
                    // type's DAP relations.
                    ThreeTuple<DataSet, DataSet, Integer> debitDapInfoTup = null;
                    ThreeTuple<DataSet, DataSet, Integer> creditDapInfoTup = null;

                    // 总账数据和业务数据都有值的情况下才执行下面的逻辑
                    if ((billDataSet[0] != null && vchDataSet[0] != null)
                            || (billDataSet[1] != null && vchDataSet[1] != null)) {

                        t1 = System.currentTimeMillis();
                        // 执行DAP关系查询
                        DataSet billDapDataSet = executeForDapData(billTypeEntry.getKey(), billBitSet);
                        t2 = System.currentTimeMillis();
                        logger.info("单据{}DAP取数耗时{}", billTypeEntry.getKey(), t2 - t1);

                        t1 = System.currentTimeMillis();
                        // 需要两份拷贝
                        debitDapInfoTup = analyseDap(billDapDataSet.copy(), isIdStrType);
                        // As in the other branch, the credit side gets separate copies of the
                        // voucher-group and bill-group sets.
                        creditDapInfoTup = new ThreeTuple<>(debitDapInfoTup.item1.copy(), debitDapInfoTup.item2.copy(),
                                debitDapInfoTup.item3);
                        t2 = System.currentTimeMillis();
                        logger.info("单据{}DAP分析耗时{}", billTypeEntry.getKey(), t2 - t1);
                    }

                    // Checked again after the DAP query and analysis, which can take long.
                    if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
                        return;
                    }
                    t1 = System.currentTimeMillis();
                    // 执行借方的数据对碰逻辑, 并把借方对完的凭证ID移除出凭证集合
                    Set<Object> debitUsedVchSet = handleDCDataSet(true, DetailDcEnum.DEBIT, billDataSet[0],
                            vchDataSet[0] == null ? null : vchDataSet[0].copy(), debitDapInfoTup);
                    // The match ran on a copy, so the original debit vouchers are still readable;
                    // ids placed in a group with business rows are filtered out, leaving the rest
                    // for later bill types.
                    if (vchDataSet[0] != null && !CollectionUtils.isEmpty(debitUsedVchSet)) {
                        // Example: if vouchers 11, 12 and 13 remain and this pass used 12, the
                        // next bill type sees only 11 and 13.
                        vchDataSet[0] = vchDataSet[0].filter(new NotInFilterFunction(debitUsedVchSet, "id"));
                    }
                    // 执行贷方的数据对碰逻辑, 并把贷方对完的凭证ID移除出凭证集合
                    Set<Object> creditUsedVchSet = handleDCDataSet(true, DetailDcEnum.CREDIT, billDataSet[1],
                            vchDataSet[1] == null ? null : vchDataSet[1].copy(), creditDapInfoTup);
                    // Same removal on the credit side, using the ids gathered from the credit
                    // groups.
                    if (vchDataSet[1] != null && !CollectionUtils.isEmpty(creditUsedVchSet)) {
                        vchDataSet[1] = vchDataSet[1].filter(new NotInFilterFunction(creditUsedVchSet, "id"));
                    }
                    t2 = System.currentTimeMillis();
                    logger.info("单据{}处理数据耗时{}", billTypeEntry.getKey(), t2 - t1);

                    // Sends a share of 80 split over the bill types by integer division, e.g. 80 /
                    // 3 = 26 for three types.
                    AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null,
                            null, 80 / billTypeGroup.size(), null);
                }

                // 把剩余没有对完的凭证集合加入，执行借贷的凭证数据对碰逻辑
                if (vchDataSet[0] != null) {
                    // Vouchers that no bill type claimed are matched last with no business data
                    // and no DAP groups, so they still appear as detail rows.
                    handleDCDataSet(false, DetailDcEnum.DEBIT, null, vchDataSet[0], null);
                }
                if (vchDataSet[1] != null) {
                    handleDCDataSet(false, DetailDcEnum.CREDIT, null, vchDataSet[1], null);
                }
            } else {
                // 没有业务单据时只处理凭证数据

                // 执行借方的数据对碰逻辑
                if (vchDataSet[0] != null) {
                    // Without business bills every voucher row goes to the collector through the
                    // same engine.
                    handleDCDataSet(false, DetailDcEnum.DEBIT, null, vchDataSet[0], null);
                }
                // 执行贷方的数据对碰逻辑
                if (vchDataSet[1] != null) {
                    handleDCDataSet(false, DetailDcEnum.CREDIT, null, vchDataSet[1], null);
                }
            }
        }

        // Flushes the collected rows into the result held by param; this must come after both
        // sides of every bill type have been matched.
        dataRowCollector.finishWithResult(param);
        // The business queries joined copies of the assist-group set.
        if (assistMasterDataSet != null) {
            // Safe to close only here: every query service that took a copy has finished its run
            // by now.
            assistMasterDataSet.close();
        }
        // 结束任务
        String batchNo = taskInfo.getBatchNo();

        // In analyze mode the gathered log lines are stored in the frm app cache under "frmLogger"
        // plus the task id, so they can be read back after the run.
        if (paramModel.isAnalyzeMode()) {
            // Get the frm app cache that holds the analyze-mode logs.
            IAppCache cache = AppCache.get("frm");
            cache.put("frmLogger" + taskInfo.getId(), paramModel.getFrmLogger().getLogs());
        }

        // Marks the task finished with progress 100.
        AppCacheHelper.updateTaskStatusWithDB(batchNo, taskId, ReconcilationResultEnum.fail,
                null, TaskStatusEnum.FINISHED, 100, null);
    }

    /**
     * Collects every assist id set from all parameters, merged by assist type key, and loads their
     * base-data names and type names into paramModel for export.
     */
    protected void setAssistInfo(List<BizDataParam> params) {
        // Keys are assist type identifiers; each value merges the ids from every parameter and
        // every map in its list.
        Map<String, Set<Long>>  assistIdMap = new HashMap<>(params.size());
        for (BizDataParam bizDataParam : params){
            List<Map<String, Set<Long>>> bizAssistIdSetMapList = bizDataParam.getBizAssistIdSetMapList();
            for(Map<String, Set<Long>> bizAssistIdSetMap : bizAssistIdSetMapList){
                for (Map.Entry<String, Set<Long>> bizAssistEntry : bizAssistIdSetMap.entrySet()) {
                    // computeIfAbsent creates each key's set once, so ids of the same type from
                    // different parameters end up in one set and repeated ids collapse.
                    assistIdMap.computeIfAbsent(bizAssistEntry.getKey(), k -> new HashSet<Long>(2000)).
                            addAll(bizAssistEntry.getValue());
                }
            }
        }
        // If no parameter carries assist ids, no name lookup runs and paramModel keeps its earlier
        // name maps.
        if(assistIdMap.size() > 0){
            long nameStart = System.currentTimeMillis();
            logger.info("getBaseDataName begin");
            // The name lookup is timed separately, since it runs over every collected id.
            Map<String, Map<String, String>> baseDataName = ReconciliationUtil.getBaseDataName(assistIdMap);
            logger.info("getBaseDataName end : {}", System.currentTimeMillis() - nameStart);
            // Type names are looked up only by key, one per assist type.
            Map<String, String> baseDataTypeName = ReconciliationUtil.queryAssistEntityName(assistIdMap.keySet());
            paramModel.setBaseDataName(baseDataName);
            paramModel.setBaseDataTypeName(baseDataTypeName);
        }
    }

    /**
     * 借贷记录进行分组对碰
     *
     * @param skipVchNoMatch 是否跳过没有业务数据的凭证分组, 并记录已对碰的凭证id
     * @param dcEnum         是借方还是贷方
     * @param billDataSet    业务数据集
     * @param vchDataSet     凭证数据
     * @param dapInfoTup     dap关系组信息(第三个参数dap组的最大索引)
     */
    protected Set<Object> handleDCDataSet(boolean skipVchNoMatch, DetailDcEnum dcEnum, DataSet billDataSet,
                                       DataSet vchDataSet, ThreeTuple<DataSet, DataSet, Integer> dapInfoTup) {
        // The tuple, when present, holds the voucher groups, the bill groups and the highest group
        // number; a null tuple leaves all three null and the engine runs without DAP groups.
        DataSet vchGroupDataSet = dapInfoTup == null ? null : dapInfoTup.item1;
        DataSet billGroupDataSet = dapInfoTup == null ? null : dapInfoTup.item2;
        Integer groupIndex = dapInfoTup == null ? null : dapInfoTup.item3;
        //构造左列数据集
        DataSet leftDataSet = genLeftDataSet(billDataSet, billGroupDataSet);
        //构造右列数据集
        DataSet rightDataSet = genRightDataSet(vchDataSet, vchGroupDataSet);
        long matchStart;

        // Both input sets are written to the analyze logger under the side's name before matching.
        paramModel.getFrmLogger().logDataSet(dcEnum.name() + " leftDataSet", leftDataSet);
        paramModel.getFrmLogger().logDataSet(dcEnum.name() + " rightDataSet", rightDataSet);

        matchStart = System.currentTimeMillis();

        // Filled only when skipVchNoMatch is true; otherwise the method returns an empty set.
        final Set<Object> usedVchSet = new HashSet<>();

        // The engine pairs left and right rows that share a groupIdx value, with maxGroupIndex
        // telling it the highest group number produced by analyseDap, and calls the handler once
        // per group.
        CollectionCompGroupEngine engine = CollectionCompGroupEngine.getRowService().data(leftDataSet, rightDataSet)
                .compareField("groupIdx")
                .maxGroupIndex(groupIndex)
                .groupDataHandler(new IGroupDataHandler() {
                    // Gets one group's business rows on the left and voucher rows on the right.
                    @Override
                    public boolean handle(List<Row> leftRows, List<Row> rightRows) {
                        // 跳过只有凭证没有业务数据的分组
                        if (skipVchNoMatch) {
                            // A group with no business rows is skipped without output so its
                            // vouchers stay for the final voucher-only pass in execute.
                            if (CollectionUtils.isEmpty(leftRows)) {
                                return true;
                            } else {
                                // Every voucher in a group that does have business rows is
                                // recorded as used, so the caller can remove it from the remaining
                                // vouchers.
                                for (Row rightRow : rightRows) {
                                    usedVchSet.add(rightRow.get("id"));
                                }
                            }
                        }
                        // Builds the detail rows for the group, passes them to the shared
                        // collector, and returns that call's result to the engine.
                        return DetailRowCreateUtil.createAndCollectRow(dcEnum, leftRows, rightRows, dataRowCollector);
                    }
                });

        // Runs the matching; the used-voucher set is complete only after start returns.
        engine.start();

        long matchEnd = System.currentTimeMillis();
        logger.info("数据匹配耗时：{}", matchEnd - matchStart);
        return usedVchSet;
    }

    /**
     * Fills every business query parameter with assist filters and, when the preview assist table
     * has enough rows and columns, builds assistMasterDataSet mapping each master id row to data
     * ids.
     */
    protected void dealAssistFilterInfo(){

        // With no bill types there are no parameters to fill, so assistMasterDataSet stays null
        // and needJoinAssistGroup stays false.
        if (billTypeGroup.size() == 0) {
            return;
        }

        // Master ids per assist type, as chosen on the parameter.
        Map<String, Set<Long>> bizAssistMasterIdMap = param.getBizAssistMap();
        // Leaf ids under those masters; these are what the queries filter on.
        Map<String, Set<Long>> bizAssistIdMap = getBizAssistLeaf(bizAssistMasterIdMap);

        // A JSON table whose first row holds the dimension keys and whose later rows hold one
        // master id per dimension.
        String bizAssistTableStr = paramModel.getBizAssistTable();
        if (!StringUtils.isEmpty(bizAssistTableStr)) {
            List<List<Object>> bizAssistTable = (List<List<Object>>) SerializationUtils.fromJsonString(bizAssistTableStr, List.class);
            List<Object> head = bizAssistTable.get(0);
            // The join is built only for more than two rows (head plus at least two body rows) and
            // more than one dimension column.
            needJoinAssistGroup = (bizAssistTable.size() > 2 && head.size() > 1);
            if (needJoinAssistGroup) {
                List<Field> rowMetaField = new ArrayList<>(head.size());
                List<String> orgSelectFields = new ArrayList<>(10);
                for(Object dimKey: head){
                    // A key "a.b" becomes the column "fa_b_mid"; dots are replaced because the key
                    // is used as a field name.
                    String fieldkey = "f" + dimKey.toString().replace(".", "_") + "_mid";
                    rowMetaField.add(new Field(fieldkey, DataType.LongType));
                    orgSelectFields.add(fieldkey);
                }

                // One Long column per dimension, in head order.
                RowMeta rowMeta = new RowMeta(rowMetaField.toArray(new Field[0]));
                // Each body row must have as many values as the head, in the same order, and every
                // value must parse as a long.
                DataSetBuilder builder = Algo.create("frm_preview_assistgroup").createDataSetBuilder(rowMeta);
                for (int i = 1; i < bizAssistTable.size(); i++) {
                    List<Object> bodyRow = bizAssistTable.get(i);
                    Object[] valArray = bodyRow.stream()
                            .map(id -> Long.valueOf(id.toString()))
                            .toArray();
                    builder.append(valArray);
                }
                // At this point the set holds only master ids; the loop below adds a data-id
                // column per dimension.
                assistMasterDataSet = builder.build();

                // One join per dimension; orgSelectFields grows by one "_id" column each time, so
                // later joins keep the ids already resolved.
                for(Object dimKey: head){
                    String fieldkey = "f" + dimKey.toString().replace(".", "_");
                    String [] entitySplit = dimKey.toString().split("\\.");
                    String entityId = "";
                    // For base-data dimensions the text after the first dot is the entity to
                    // query; every other dimension is read from bos_assistantdata_detail.
                    if (AssistDataType.isBaseDataType(entitySplit[0])){
                        entityId = entitySplit[1];
                    }else{
                        entityId = "bos_assistantdata_detail";
                    }

                    // Reads id and masterid for the masters chosen for this dimension, which gives
                    // each master's data ids.
                    DataSet dataSet = QueryServiceHelper.queryDataSet("fi.frm.detail.executeForBizData",
                            entityId, "id,masterid",
                            new QFilter[]{new QFilter("masterid", "in", bizAssistMasterIdMap.get(dimKey.toString()))}, "");
                    // Replaces the field with the joined result, which carries one more column.
                    assistMasterDataSet = join(assistMasterDataSet, dataSet,fieldkey, orgSelectFields);
                    // Later joins select this new column too.
                    orgSelectFields.add(fieldkey + "_id");
                }
            }
        }

        // Every parameter of every bill type gets the same leaf assist map, accounting org, detail
        // data type and assist settings; the org is the first element of getOrgIds, so that set
        // must not be empty.
        for (Map.Entry<String, List<BizDataParam>> billTypeEntry : billTypeGroup.entrySet()) {
            for (BizDataParam bizDataParam : billTypeEntry.getValue()) {
                // 业务辅助核算筛选
                bizDataParam.setAssIdSetMapList(Collections.singletonList(bizAssistIdMap));
                // 使用第一个组织id
                bizDataParam.setAcctOrgID(paramModel.getOrgIds().toArray(new Long[0])[0]);
                // Marks the query as detail-level, not summary.
                bizDataParam.setDataType(DataTypeEnum.Detail);
                bizDataParam.setAssistIndexMap(this.detailModel.getBizAssistIndexMap());
                bizDataParam.setAssistType(detailModel.getAssistType());
            }
        }

    }

    /**
     * Joins one dimension's data ids onto the group set, keeping the listed columns and adding the
     * data id.
     */
    protected DataSet join(DataSet assistMasterDataSet, DataSet dataSet,
                           String fieldkey, List<String> orgSelectFields) {
        // Example: for fieldkey "fx_y" the join matches "fx_y_mid" to masterid and adds the
        // voucher-entity id as column "fx_y_id".
        return assistMasterDataSet.join(dataSet)
                .on(fieldkey + "_mid", "masterid")
                .select(orgSelectFields.toArray(new String[0]), new String[]{"id " + fieldkey + "_id"}).finish();
    }

    /**
     * Fills two filter lists in parallel: vchFilters for the voucher query and revsVchFilters for
     * the reversal-relation lookup, and returns the select string for the voucher query.
     */
    protected String vchFiltersAndFields(List<QFilter> vchFilters, List<QFilter> revsVchFilters) {

        // The org, account, assist-group, period and analyze-voucher filters go to both lists;
        // book type, currency, status and the entry-direction filter go only to the voucher query.
        QFilter orgFilter = new QFilter("entries.eorg", "=", param.getAcctOrgID());
        vchFilters.add(orgFilter);
        revsVchFilters.add(orgFilter);

        // Book type limits the voucher query only.
        QFilter bookTypeFilter = new QFilter("booktype", "=", param.getAcctBookTypeID());
        vchFilters.add(bookTypeFilter);

        // acctIdSet is inherited state and must be filled before this runs.
        QFilter acctFilter = new QFilter("entries.account.id", "in", acctIdSet);
        vchFilters.add(acctFilter);
        revsVchFilters.add(acctFilter);

        // The assist-group filter is added only when there are assist groups; an empty set adds no
        // filter.
        boolean hasAssgrp = param.getAssgrpSet().size() > 0;
        QFilter assFilter = null;
        if (hasAssgrp) {
            assFilter = new QFilter("entries.assgrp", "in", param.getAssgrpSet());
            vchFilters.add(assFilter);
            revsVchFilters.add(assFilter);
        }

        // In foreign-currency mode only entries in the selected currency are read; local-currency
        // mode reads all currencies.
        if (!paramModel.isLocalCurrency()) {
            QFilter currencyFilter = new QFilter("entries.currency", "=", param.getCurrency());
            vchFilters.add(currencyFilter);
        }

        // 过滤过账的和审核状态的
        Set<String> status = new HashSet<>(2);
        // Status values B and C are the ones kept.
        status.add("B");
        status.add("C");
        QFilter statusFilter = new QFilter("billstatus", "in", status);
        vchFilters.add(statusFilter);

        // The period is matched on the entry, not on the voucher head.
        QFilter periodFilter = new QFilter("entries.eperiod", "=", param.getPeriodid());
        vchFilters.add(periodFilter);
        revsVchFilters.add(periodFilter);

        // An analyze run on one voucher limits both lists to that voucher id.
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
            QFilter idFilter = new QFilter("id", "=", paramModel.getAnalyzeVoucherId());
            vchFilters.add(idFilter);
            revsVchFilters.add(idFilter);
        }

        // Called after the common filters, since it may add the entry-direction filter to
        // vchFilters.
        String selector = vchSelectFields(vchFilters);

        // Export adds the voucher number and type under the rpt column names; without export,
        // executeForGlData adds these columns as nulls, so groupBySum always finds them.
        if (this.param.isExport()) {
            selector += ",billno rptvchno,vouchertype rptvchid";
        }
        return selector;
    }

    /**
     * Picks local or original-currency debit and credit columns and, for debit or credit views,
     * adds an entry-direction filter; detail types other than the three listed return an empty
     * string.
     */
    protected String vchSelectFields(List<QFilter> vchFilters) {
        String selector = "";
        ReconAmountTypeEnum reconAmountType = planModel.getReconAmountType();
        DetailTypeEnum detailTypeEnum = paramModel.getDetailTypeEnum();
        // The amount columns are the same for all three cases; they differ only in the direction
        // filter.
        switch (detailTypeEnum) {
            case DEBIT_DIFF:
                if (paramModel.isLocalCurrency()) {
                    selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,"
                            + "sourcebilltype srcentity";
                } else {
                    selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,"
                            + "sourcebilltype srcentity";
                }
                // Debit-difference views keep only entries whose entrydc is "1".
                vchFilters.add(new QFilter("entries.entrydc", "=", "1"));
                break;
            case CREDIT_DIFF:
                if (paramModel.isLocalCurrency()) {
                    selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,"
                            + "sourcebilltype srcentity";
                } else {
                    selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,"
                            + "sourcebilltype srcentity";
                }
                vchFilters.add(new QFilter("entries.entrydc", "=", "-1"));
                break;
            // For status views the direction comes from the plan's amount type; any type other
            // than DEBIT or CREDIT reads both directions.
            case STATUS:
                if (paramModel.isLocalCurrency()) {
                    // The nested switches below differ only in the amount columns they select.
                    switch (reconAmountType) {
                        case DEBIT:
                            selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,"
                                    + "sourcebilltype srcentity";
                            vchFilters.add(new QFilter("entries.entrydc", "=", "1"));
                            break;
                        case CREDIT:
                            selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,"
                                    + "sourcebilltype srcentity";
                            vchFilters.add(new QFilter("entries.entrydc", "=", "-1"));
                            break;
                        // No direction filter, so both debit and credit entries are read.
                        default:
                            selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,"
                                    + "sourcebilltype srcentity";
                            break;
                    }
                } else {
                    switch (reconAmountType) {
                        case DEBIT:
                            selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,"
                                    + "sourcebilltype srcentity";
                            vchFilters.add(new QFilter("entries.entrydc", "=", "1"));
                            break;
                        case CREDIT:
                            selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,"
                                    + "sourcebilltype srcentity";
                            vchFilters.add(new QFilter("entries.entrydc", "=", "-1"));
                            break;
                        default:
                            selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,"
                                    + "sourcebilltype srcentity";
                            break;
                    }
                }
                break;
            // No columns for any other detail type.
            default:
                break;
        }
        // Returns the select string built above.
        return selector;
    }

    /**
     * Returns two voucher sets, the first with rows whose summed debit is not zero and the second
     * with all other rows, or two nulls when no vouchers are queried.
     */
    protected DataSet[] executeForGlData() {
        DataSet allVchDataSet = null;

        // A GL reference config sends the query to the integration service instead of gl_voucher.
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
        // With no reference config, vouchers are read from gl_voucher.
        if (bizAppRefGlConfig == null) {
            List<QFilter> vchFilterList = new ArrayList<>(10);
            List<QFilter> revsVchFilterList = new ArrayList<>(10);
            String selectFields = vchFiltersAndFields(vchFilterList, revsVchFilterList);

            // gl_voucher is only queried for account-type assist or when assist groups are set; in
            // any other case the method returns two nulls.
            if (AssistTypeEnum.Acct == paramModel.getAssistTypeEnum()
                    || this.param.getAssgrpSet().size() > 0) {
                // The query name gets the current time appended, so each call uses its own name.
                allVchDataSet = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), this.getClass().getName() + System.currentTimeMillis(), "gl_voucher", selectFields,
                        vchFilterList.toArray(new QFilter[0]), null);
                DynamicObject bizAppConfig = RptBizAppConfigServiceHelper.getBizAppConfig(planModel.getAppId());
                // The app config's reverse flag decides whether reversed vouchers stay; a missing
                // config counts as false.
                boolean reverse = bizAppConfig != null && bizAppConfig.getBoolean("reverse");
                // When reverse is false, vouchers in a reversal relation are removed.
                if (!reverse) {
                    // 剔除存在冲销关系的凭证
                    Set<Long> reverseRelationVchIds = RelationServiceAdaptor.getReverRelation(paramModel.getFrmLogger(),
                            revsVchFilterList);
                    // An empty relation set skips the filter.
                    if (reverseRelationVchIds.size() > 0) {
                        allVchDataSet = allVchDataSet.filter(new NotInFilterFunction(reverseRelationVchIds, "id"));
                    }
                }
                // Adds the two rpt columns as nulls so the grouping key is the same with and
                // without export.
                if (!this.param.isExport()) {
                    allVchDataSet = allVchDataSet.addNullField(new String[]{"rptvchid", "rptvchno"});
                }
            }
        } else {
            // 集成服务
            isIdStrType = "2".equals(bizAppRefGlConfig.getString("vchidtype"));
            // Integration path: the service returns detail rows built from the reference config; a
            // vchidtype of "2" sets isIdStrType, which makes analyseDap give voucher ids a string
            // type.
            RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig, param,
                    paramModel.getDetailTypeEnum());
            allVchDataSet = glService.executeForDetail(null, null);
        }

        // A null voucher set gives two null sides, which later code treats as no voucher data.
        if (allVchDataSet != null) {
            // 按凭证汇总借方和贷方的金额, 再拆分借贷
            allVchDataSet = groupBySum(allVchDataSet);
            // Example: a voucher summing to debit 100, credit 0 lands in the first set; debit 0,
            // credit 50 lands in the second, as does a row whose debit sums to 0.
            return allVchDataSet.splitByFilter(new String[]{"debit != 0"}, true);
        }
        // Two nulls: no vouchers were read for this rule.
        return new DataSet[]{null, null};
    }

    /**
     * One row per voucher, account and rpt pair; e.g. two entries on the same voucher and account
     * with debit 30 and 70 become one row with debit 100.
     */
    protected DataSet groupBySum(DataSet allVchDataSet) {
        return allVchDataSet
                .groupBy(new String[]{"id", "account", "rptvchid", "rptvchno"})
                .sum("debit")
                .sum("credit")
                .finish();
    }


    /**
     * Reads DAP links from the given bill type to gl_voucher for the bills in billBitSet.
     */
    protected DataSet executeForDapData(String billType, LongBitSet billBitSet) {
        // Bills handled by the CAS service may need a different relation type than DAP.
        boolean casBill = RelationServiceAdaptor.isCAS(billType);

        // The relation defaults to DAP for the period, business orgs and accounting org of this
        // run.
        RelationParam relationParam = new RelationParam();
        relationParam.setRelationType(RelationTypeEnum.DAP);
        relationParam.setSourceEntity(billType);
        relationParam.setPeriodId(paramModel.getPeriodId());
        relationParam.setBizOrgIds(paramModel.getBizOrgIds());
        relationParam.setAcctOrgId(this.param.getAcctOrgID());
        relationParam.setTargetEntity("gl_voucher");

        // For these bills the CAS service picks the relation type for the business orgs.
        if (casBill) {
            // 获取关联关系
            CASService casService = new CASService(paramModel.getFrmLogger(), relationParam);
            RelationTypeEnum relationType = casService.getRelationType(paramModel.getBizOrgIds());
            relationParam.setRelationType(relationType);
        }

        // An app with a DAP plugin config reads links through its own query service first.
        DynamicObject pluginCfg = RptBizAppConfigServiceHelper.getBizAppConfigForDap(planModel.getAppId());

        // With no plugin config, the standard relation service is used.
        if (pluginCfg == null) {
            return RelationServiceAdaptor.getRelation(relationParam, paramModel.getFrmLogger(), billBitSet, Collections.emptySet());
        }

        // The plugin query also gets the app's GL reference config.
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
        RptBizDataQueryService dapQueryService = new RptBizDataQueryService(pluginCfg, bizAppRefGlConfig);
        DataSet relationDataSet = dapQueryService.queryRelation(relationParam, null, MapUtil.bitSetMap2Set(billBitSet));
        // A null result from the plugin falls back to the standard relation service.
        if (relationDataSet == null) {
            return RelationServiceAdaptor.getRelation(relationParam, paramModel.getFrmLogger(), billBitSet, Collections.emptySet());
        } else {
            return relationDataSet;
        }
    }

    /**
     * Multi-bill variant: queries every bill type, records each type's bill ids in groupBillIdMap
     * for the DAP step, and unions debit and credit results over all types.
     */
    protected DataSet[] executeForBizData(Map<String, LongBitSet> groupBillIdMap) {
        DataSet debitBizDataSet = null;
        DataSet creditBizDataSet = null;
        for (Map.Entry<String, List<BizDataParam>> billTypeEntry : billTypeGroup.entrySet()) {
            // 需记录当前单据处理的id
            LongBitSet billBitSet = BitSetFactory.createLong();
            // The set is stored before the query so the query's bill ids are kept under this bill
            // type.
            groupBillIdMap.put(billTypeEntry.getKey(), billBitSet);

            // The type's bill ids go into this set during the query.
            DataSet[] bizDataSet = executeForBizData(billTypeEntry.getKey(), billTypeEntry.getValue(), billBitSet);
            // An ended task gives null sides, which are handed on as they are.
            if (bizDataSet[0] == null) {
                return bizDataSet;
            }
            // The first bill type starts each union; later types are appended.
            if (debitBizDataSet == null) {
                debitBizDataSet = bizDataSet[0];
            } else {
                debitBizDataSet = debitBizDataSet.union(bizDataSet[0]);
            }

            // Credit results are unioned the same way as debit.
            if (creditBizDataSet == null) {
                creditBizDataSet = bizDataSet[1];
            } else {
                creditBizDataSet = creditBizDataSet.union(bizDataSet[1]);
            }
        }
        // Without any bill type both sides are null.
        return new DataSet[]{debitBizDataSet, creditBizDataSet};
    }

    /**
     * 获取业务数据 分借方和贷方
     */
    protected DataSet[] executeForBizData(String billType, List<BizDataParam> bizParamList,
                                          LongBitSet billBitSet) {
        // Queries every parameter of one bill type at the same time, waits for all, then merges
        // the cached results into one debit and one credit set, ORing every bill id into
        // billBitSet.
        DataSet debitBizDataSet = null;
        DataSet creditBizDataSet = null;

        // The latch is sized to the number of parameters, so await below returns once each query
        // task has counted down.
        CountDownLatch countDownLatch = new CountDownLatch(bizParamList.size());
        List<BizDataService> serviceList = new ArrayList<>(bizParamList.size());
        // One service per parameter, each with the shared custom parameter service.
        for (BizDataParam bizDataParam : bizParamList) {
            BizDataService service = new BizDataService(bizDataParam, paramModel);
            service.setCustomParamService(customParamService);
            // Adds the assist-group filter only when dealAssistFilterInfo decided a join is
            // needed.
            if (needJoinAssistGroup) {
                // Each service joins its own copy, because a DataSet can be read only once.
                service.registerFilterByAssistGroup(assistMasterDataSet.copy());
            }
            // Results are kept in the Algo cache and read back by cache id after the wait.
            service.setResultCache(true);
            // The task wraps the service with the task info and the latch.
            DetailBizQueryTask detailTask = new DetailBizQueryTask(paramModel.getTaskInfo(), service, countDownLatch);
            serviceList.add(service);
            // Queries run on the platform pool when enabled, otherwise on the class's own detail
            // pool, with the current request context.
            if (enablePlatformThreadPool) {
                ThreadService.execute(detailTask, TaskType.FRM_DETAIL_TASK, RequestContext.get());
            } else {
                DETAIL_THREAD_POOL.execute(detailTask, RequestContext.get());
            }
        }

        try {
            // Blocks until each query task has finished.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            throw new KDBizException(e, new ErrorCode("UNKNOWN_ERR", "%s"), ThrowableHelper.toString(e));
        }

        // A task that ended while the queries ran returns two nulls; the multi-bill caller checks
        // the first side for this.
        if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
            return new DataSet[]{null, null};
        }

        // One Algo instance for turning every cached result into a data set.
        Algo algo = Algo.create("ReconDetailService");
        // Each service's bill ids are added even when it produced no rows.
        for (BizDataService service : serviceList) {
            LongBitSet billIdBitSet = service.getDataResult().getBillIdBitSet();
            // OR merges the ids, so ids from earlier calls in billBitSet are kept.
            billBitSet.or(billIdBitSet);
            String cacheId = service.getDataResult().getResultCacheId();
            // A service with no cache id or an empty cached set adds no rows.
            if (StringUtils.isEmpty(cacheId)) {
                continue;
            }
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            if (cacheDataSet.getRowCount() == 0) {
                continue;
            }

            // Turns the cached result into a readable data set.
            DataSet bizDataSet = cacheDataSet.toDataSet(algo, true);

            // The source config type decides the side: Debit goes left, any other type goes to
            // credit.
            BizDataTypeEnum type = service.getParam().getSourceConfig().getType();
            // Debit results are unioned in service order.
            if (BizDataTypeEnum.Debit == type) {
                if (debitBizDataSet == null) {
                    debitBizDataSet = bizDataSet;
                } else {
                    debitBizDataSet = debitBizDataSet.union(bizDataSet);
                }
            } else {
                if (creditBizDataSet == null) {
                    creditBizDataSet = bizDataSet;
                } else {
                    creditBizDataSet = creditBizDataSet.union(bizDataSet);
                }
            }
        }
        // Sides that got no rows are replaced with empty sets of the business row layout, so a
        // null side here only ever means the task ended.
        RowMeta rowMeta = FRMDataSetModel.getBizRowMeta(paramModel.getDataType());

        // The debit side becomes an empty set when no service returned debit rows.
        if (debitBizDataSet == null) {
            debitBizDataSet = Algo.create("fi.frm.ReconDetailService").createDataSetBuilder(rowMeta).build();
        }
        if (creditBizDataSet == null) {
            creditBizDataSet = Algo.create("fi.frm.ReconDetailService").createDataSetBuilder(rowMeta).build();
        }
        // Debit first, then credit, the same order as executeForGlData.
        return new DataSet[]{debitBizDataSet, creditBizDataSet};
    }


    /**
     * Splits the bill-voucher links into connected groups: bills and vouchers linked directly or
     * through each other share a group number from 1 up, and the third value is the number of
     * groups.
     */
    protected ThreeTuple<DataSet, DataSet, Integer> analyseDap(DataSet dapRelationDataSet, boolean isIdStrType) {
        paramModel.getFrmLogger().logDataSet("analyseDap", dapRelationDataSet);
        long start = System.currentTimeMillis();
        logger.info("analyseDap begin : {}", start);

        // billMap maps "entity.billid" to its voucher ids and vchMap maps a voucher id to its bill
        // keys, making a two-way graph.
        Map<String, Set<String>> billMap = MapUtil.newHashMap();
        Map<String, Set<String>> vchMap = MapUtil.newHashMap();

        // Reads the whole set once; the caller passes a copy.
        for (Row row : dapRelationDataSet) {
            String billType = row.getString("entity");
            Long billId = row.getLong("sourcebillid");
            // The bill key joins entity and id with a dot; the builders below split on that dot
            // again.
            String billKey = billType + "." + billId;
            String vchId = row.getString("voucherid");
            // Rows with a null bill id or an empty voucher id are left out of both maps.
            if (billId != null && !StringUtils.isEmpty(vchId)) {
                billMap.computeIfAbsent(billKey, p -> new HashSet<String>(16))
                        .add(vchId);
                vchMap.computeIfAbsent(vchId, p -> new HashSet<String>(16))
                        .add(billKey);
            }
        }

        // One voucher set per group, in the order the groups are found.
        List<Set<String>> vchIdxList = new ArrayList<>(200);
        // 是否已进入某个分组
        Set<String> usedVchIds = new HashSet<>(2000);
        // 1. 按凭证找单据建分组
        for (Map.Entry<String, Set<String>> vch2BillEntry : vchMap.entrySet()) {
            // 该凭证已使用
            if (usedVchIds.contains(vch2BillEntry.getKey())) {
                continue;
            }
            // A new group starts from a voucher not yet in any group, together with its bills.
            Set<String> billSet = vch2BillEntry.getValue();
            // 已入队的单据
            Set<String> usedBill = new HashSet<>(billSet);
            // Breadth-first search: each bill taken from the queue brings in its vouchers, and
            // each new voucher brings in its bills.
            Queue<String> billQueue = new LinkedList<>();
            for (String billKey : billSet) {
                billQueue.offer(billKey);
            }

            // Starts the group with the voucher that opened it.
            Set<String> matchedVchSet = new HashSet<>(2000);
            matchedVchSet.add(vch2BillEntry.getKey());
            usedVchIds.add(vch2BillEntry.getKey());
            // Ends when no bill adds a new voucher, so the group is closed under the links.
            while (!billQueue.isEmpty()) {
                // removeAll edits the set stored in billMap in place, which the walk relies on;
                // billMap is not read after grouping.
                Set<String> vchSet = billMap.get(billQueue.poll());
                // 去掉已匹配的
                vchSet.removeAll(matchedVchSet);
                if (!vchSet.isEmpty()) {
                    matchedVchSet.addAll(vchSet);
                    usedVchIds.addAll(vchSet);
                    // 继续从凭证找单据
                    for (String vchId : vchSet) {
                        Set<String> needFindBills = vchMap.get(vchId);
                        for (String billKey : needFindBills) {
                            // 已入队的单据不再重复入队
                            if (usedBill.contains(billKey)) {
                                continue;
                            }
                            billQueue.offer(billKey);
                            usedBill.add(billKey);
                        }
                    }
                }
            }
            // Example: links A-v1, A-v2, B-v2 and B-v3 give one group {v1, v2, v3}; a lone C-v4
            // gives a second group.
            vchIdxList.add(matchedVchSet);
        }

        // The voucher id column is Long unless isIdStrType asks for strings.
        RowMeta rowMeta = new RowMeta(new String[]{"groupIdx", "vchid"}, new DataType[]{DataType.IntegerType, DataType.LongType});
        // String voucher ids switch the column to a string type.
        if (isIdStrType) {
            rowMeta = new RowMeta(new String[]{"groupIdx", "vchid"}, new DataType[]{DataType.IntegerType, DataType.StringType});
        }

        // Two outputs: voucher group rows, and bill group rows with entity and bill id.
        DataSetBuilder builder = Algo.create("frm.detail.analyseDap.vchGroup").createDataSetBuilder(rowMeta);
        // Bill group rows carry the group number, the entity name and the bill id.
        RowMeta billGroupRowMeta = new RowMeta(new String[]{"groupIdx", "entity", "billid"},
                new DataType[]{DataType.IntegerType, DataType.StringType, DataType.LongType});
        DataSetBuilder billGroupBuilder = Algo.create("frm.detail.analyseDap.billGroup")
                .createDataSetBuilder(billGroupRowMeta);

        // Group numbers start at 1 and follow the iteration order of vchMap, a hash map, so they
        // only identify groups within one call.
        int grpIdx = 1;
        // Each group number is written once per voucher and once per bill in the group.
        for (Set<String> groupVchs : vchIdxList) {
            Set<String> bills = new HashSet<>(200);
            for (String vchId : groupVchs) {
                builder.append(new Object[]{grpIdx, vchId});

                // The group's bills are gathered from its vouchers' links, and the set removes
                // duplicates.
                Set<String> billKeys = vchMap.get(vchId);
                bills.addAll(billKeys);
            }

            // Bills are written once per group, even if several vouchers link to them.
            for (String billKey : bills) {
                // The key splits back into entity and bill id at the dot.
                String[] split = billKey.split("\\.");
                billGroupBuilder.append(new Object[]{grpIdx, split[0], split[1]});
            }
            grpIdx++;
        }

        logger.info("analyseDap end : {}", System.currentTimeMillis() - start);
        // grpIdx has moved one past the last group, so grpIdx - 1 is the number of groups; it is 0
        // when there were no usable links.
        return new ThreeTuple<>(builder.build(), billGroupBuilder.build(), grpIdx - 1);
    }

}
