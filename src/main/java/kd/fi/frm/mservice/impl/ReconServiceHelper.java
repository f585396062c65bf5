/*
 * Runs the core of a business-versus-ledger reconciliation. getBizData runs one BizDataService per
 * fetch rule on a worker pool and merges their cached results. sumDataSet then totals the merged
 * rows by currency and eight assist dimensions, maps assist ids to master ids and derives the
 * opening or closing balance. joinDataSet full-joins that total with the ledger data set, computes
 * the differences and a status per row, records the task result through AppCacheHelper and may
 * cache the joined rows. The account helpers find account ids by assist type and look up balance
 * directions. setDc stores on a plan detail the direction built from getDCMap's map, and
 * getBizData later reads that direction for calcBalance.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationAmountTypeUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;

/**
 * 对账内核逻辑
 */
public class ReconServiceHelper implements ReconciliationFormConstant {
    /**
     * Fixed pool of three workers, used by getBizData only when the platform thread pool is turned
     * off; it is static, so every reconciliation in the process shares it.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("kd.fi.frm.service.BizDataServicePool", 3);
    protected static Log logger = LogFactory.getLog(ReconServiceHelper.class);
    /**
     * These are expression pairs of target field and formula used by calcBalance. Debit accounts
     * add debits, and credit accounts add credits.
     */
    private static final String[] debit_updateStart = {"openingbalance_app", "closingbalance_app + creditamount_app - debitamount_app"};

    private static final String[] debit_updateEnd = {"closingbalance_app", "openingbalance_app + debitamount_app - creditamount_app"};

    private static final String[] credit_updateStart = {"openingbalance_app", "closingbalance_app - creditamount_app + debitamount_app"};

    private static final String[] credit_updateEnd = {"closingbalance_app", "openingbalance_app - debitamount_app + creditamount_app"};

    /**
     * Zero-fills null amounts, one expression per entry of amountFields in the same order, so
     * updateFields pairs them by position.
     */
    protected static final String[] initAmountExp = {"case when openingbalance_app is null then 0 else openingbalance_app end", "case when debitamount_app is null then 0 else debitamount_app end", "case when creditamount_app is null then 0 else creditamount_app end", "case when closingbalance_app is null then 0 else closingbalance_app end", "case when openingbalance_gl is null then 0 else openingbalance_gl end", "case when debitamount_gl is null then 0 else debitamount_gl end", "case when creditamount_gl is null then 0 else creditamount_gl end", "case when closingbalance_gl is null then 0 else closingbalance_gl end"};

    /**
     * Field names that updateFields rewrites with initAmountExp; the order must match that array
     * entry for entry.
     */
    protected static final String[] amountFields = {"openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app", "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl"};

    /**
     * Business-side assist columns, grouped and joined on by sumDataSet and joinDataSet, and
     * rewritten in the same order by BIZ_ASSIST_FIELDS_EXP.
     */
    protected static final String[] BIZ_ASSIST_FIELDS = {"assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app"};

    /**
     * Turns a null business assist into 0L, so rows with no assist value group together and still
     * match ledger rows in the equality join.
     */
    protected static final String[] BIZ_ASSIST_FIELDS_EXP = {"case when assist1_app is null then 0L else assist1_app end", "case when assist2_app is null then 0L else assist2_app end", "case when assist3_app is null then 0L else assist3_app end", "case when assist4_app is null then 0L else assist4_app end", "case when assist5_app is null then 0L else assist5_app end", "case when assist6_app is null then 0L else assist6_app end", "case when assist7_app is null then 0L else assist7_app end", "case when assist8_app is null then 0L else assist8_app end"};

    protected static final String[] GL_ASSIST_FIELDS = {"assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl"};

    /**
     * When a ledger assist is null or 0L, the business value is used instead. For example,
     * assist2_gl = 0L and assist2_app = 55 gives assist2_gl = 55. In account-only reconciliation,
     * where the ledger assists are added as null, each ledger assist therefore equals its business
     * assist.
     */
    protected static final String[] GL_ASSIST_FIELDS_EXP = {"case when assist1_gl is null or assist1_gl = 0L then assist1_app else assist1_gl end", "case when assist2_gl is null or assist2_gl = 0L then assist2_app else assist2_gl end", "case when assist3_gl is null or assist3_gl = 0L then assist3_app else assist3_gl end", "case when assist4_gl is null or assist4_gl = 0L then assist4_app else assist4_gl end", "case when assist5_gl is null or assist5_gl = 0L then assist5_app else assist5_gl end", "case when assist6_gl is null or assist6_gl = 0L then assist6_app else assist6_gl end", "case when assist7_gl is null or assist7_gl = 0L then assist7_app else assist7_gl end", "case when assist8_gl is null or assist8_gl = 0L then assist8_app else assist8_gl end"};

    /**
     * Columns taken from the business side of the join when the join also matches on assists; the
     * ledger side adds its own columns separately.
     */
    private static final String[] bizFieldArr = {"currency", "rules", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app", "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8", "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app"};

    /**
     * Columns for the currency-only join; the first entry takes the ledger currency when the
     * business currency is null, so rows found only in the ledger keep a currency.
     */
    private static final String[] accountFieldArr = {"case when currency is null then currency_gl else currency end currency", "rules", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app", "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8", "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app", "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl"};

    /**
     * Final column list for a period reconciliation; entries such as "openingbalance_app -
     * openingbalance_gl openingbalance_diff" are an expression followed by its alias, so each
     * difference is business minus ledger.
     */
    private static final String[] allFieldArr = {"currency", "rules", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app", "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl", "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8", "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app", "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl", "openingbalance_app - openingbalance_gl openingbalance_diff", "debitamount_app - debitamount_gl debitamount_diff", "creditamount_app - creditamount_gl creditamount_diff", "closingbalance_app - closingbalance_gl closingbalance_diff", "glassgrps", "account"};

    /**
     * Final column list for an opening (init) reconciliation; it keeps only the opening balances,
     * renamed to init_app and init_gl, and their difference init_diff, with no rules column.
     */
    private static final String[] initAllFieldArr = {"currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app", "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl", "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8", "openingbalance_app init_app", "openingbalance_gl init_gl", "openingbalance_app - openingbalance_gl init_diff", "glassgrps", "account"};

    /**
     * 获取科目ids
     * @param acctTypeList
     * @param acctTableId
     * @param orgId
     * @param periodId
     * @return
     */
    public static Set<Long> getAcctIds(List<String> acctTypeList, Long acctTableId, Long orgId, Long periodId) {
        // Each entry is expected to hold a dot-separated pair, and only the part after the first
        // dot is kept; for example "3.abc" gives "abc". An entry without a dot throws
        // ArrayIndexOutOfBoundsException.
        List<String> assistTypes = new ArrayList<>(acctTypeList.size());
        for (String acctTypeWithIndex : acctTypeList) {
            assistTypes.add(acctTypeWithIndex.split("\\.")[1]);
        }
        // Finds the flex properties whose value source number is one of the extracted types; their
        // ids are the assist ids that account check items refer to.
        QFilter baseDataFilter = new QFilter("valuesource.number", "in", assistTypes);
        DynamicObjectCollection types = QueryServiceHelper.query("bos_flex_property", "id", new QFilter[] { baseDataFilter });
        Set<Long> flexIds = new HashSet<>();
        for (DynamicObject flex : types) {
            flexIds.add((Long)flex.get("id"));
        }
        return getAcctIdsByFlexIds(flexIds, acctTableId, orgId, periodId);
    }

    /**
     * 根据辅助项获取科目ids
     * @param asstTypeCondList
     * @param acctTableId
     * @param orgId
     * @param periodId
     * @return
     */
    public static Set<Long> getAcctIdsByAssistConfig(List<MulassistConfigModel> asstTypeCondList, Long acctTableId, Long orgId, Long periodId) {
        // A null or empty config list yields an empty set without querying anything.
        if (CollectionUtils.isEmpty(asstTypeCondList)) {
            return new HashSet<>(0);
        }
        Set<Long> flexIds = new HashSet<>(8);
        for (MulassistConfigModel mulassistConfigModel : asstTypeCondList) {
            // Each assist id is held as a string and parsed here, so a non-numeric id throws
            // NumberFormatException.
            flexIds.add(Long.parseLong(mulassistConfigModel.getAssistId()));
        }
        return getAcctIdsByFlexIds(flexIds, acctTableId, orgId, periodId);
    }

    /**
     * 根据辅助项id获取对应的科目ids
     * @param flexIds
     * @param acctTableId
     * @param orgId
     * @param periodId
     * @return
     */
    public static Set<Long> getAcctIdsByFlexIds(Set<Long> flexIds, Long acctTableId, Long orgId, Long periodId) {
        QFilter periodIdFilter = new QFilter("id", "=", periodId);
        // Only the period's end date is used; it picks the account version that is in effect on
        // that date.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[] { periodIdFilter });
        Date endDate = period.getDate("enddate");
        // Keeps the account rows with startdate <= endDate < enddate. For example, a version from
        // Jan 1 to Jul 1 matches a period ending Mar 31, and a version ending exactly on Mar 31
        // does not.
        QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate));
        QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter leafFilter = new QFilter("isleaf", "=", "1");
        QFilter assistFilter = new QFilter("checkitementry.asstactitem", "in", flexIds);
        // All four conditions must hold: the given account table, leaf accounts only, at least one
        // check item whose assist is in flexIds, and the version in effect at the period end.
        QFilter accountViewFilter = tableFilter.and(leafFilter).and(assistFilter).and(dateFilter);
        // Queries through the base data service with orgId, so the accounts are looked up for that
        // organisation rather than across all of them.
        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("bd_accountview", orgId, accountViewFilter, "id");
        Set<Long> acctIds = new HashSet<>();
        for (DynamicObject accountView : collection) {
            acctIds.add(accountView.getLong("id"));
        }
        return acctIds;
    }

    /**
     * 查询对账方案详情所涉及科目的余额方向
     * @param details
     * @return Map<科目id, 科目余额方向>
     */
    public static Map<Long, Integer> getDCMap(List<BizReconPlanDetailModel> details) {
        Map<Long, Set<Long>> amountTypeMap = new HashMap<>(details.size());
        Set<Long> accts = new HashSet<>(details.size());
        Set<Long> amountTypeList = null;
        // Gathers the account ids of all details into one set, so each account is queried once
        // even when several details share it.
        for (BizReconPlanDetailModel detail : details) {
            accts.addAll(detail.getAccountIds());
            amountTypeList = amountTypeMap.get(detail.getId());
            if (amountTypeList == null) {
                amountTypeList = new HashSet<>();
                amountTypeMap.put(detail.getId(), amountTypeList);
            }
            amountTypeList.addAll(detail.getAmountTypeList());
        }
        // Wrapped in a synchronized map, so callers may read it from several threads.
        Map<Long, Integer> dcMap = Collections.synchronizedMap(new HashMap<>(16));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReconServiceHelper.class.getName(), "bd_accountview", "id,dc", new QFilter[] {
            new QFilter("id", "in", accts) }, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Maps the account id to its dc value; setDc treats 1 as debit and -1 as credit.
                dcMap.put(row.getLong("id"), row.getInteger("dc"));
            }
        }
        return dcMap;
    }

    /**
     * Builds a zero-row data set with the same columns that sumDataSet's first grouping gives:
     * currency, the eight assist fields, rules and the four summed amounts. This lets the callers
     * go on when there is no business data.
     */
    private static DataSet buildEmptyBizDataSet(ReconciliationParamModel paramModel) {
        DataSetBuilder builder = Algo.create("FrmReconServiceHelper.sumDataSet").createDataSetBuilder(FRMDataSetModel.getBizRowMeta(paramModel.getDataType()));
        DataSet sumDataSet = builder.build();
        sumDataSet = sumDataSet.groupBy(new String[] { "currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app" })
            .agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rule", "rules").sum("openingbalance_app").sum("debitamount_app")
            .sum("creditamount_app").sum("closingbalance_app").finish();
        return sumDataSet;

    }

    /**
     * 根据对账方案详情分录规则生成对应的业务sql，并汇总计算期初、借方、贷方、期末
     * @param params 业务取数规则参数
     * @param orgId 表示核算组织
     * @param appId 要取数的业务系统
     * @param planDetailModel 对账方案详情
     */
    protected static DataSet getBizData(ReconciliationParamModel paramModel, List<BizDataParam> params, Long orgId, String appId, TaskInfo taskInfo,
        BizReconPlanDetailModel planDetailModel, AbstractCustomParamService customParamService, Boolean enablePlatformThreadPool) {
        // Returns early, with no workers started, when there are no fetch rules or the detail is
        // marked as not needing a business query.
        if (CollectionUtils.isEmpty(params) || !planDetailModel.isNeedQueryBiz()) {
            logger.info("\u6ca1\u6709\u53d6\u6570\u89c4\u5219\u884c\u6216\u8005\u4e1a\u52a1\u8fc7\u6ee4\u67e5\u4e0d\u5230\u6570\u636e\uff0c\u4e0d\u67e5\u4e1a\u52a1\u6570\u636e\u76f4\u63a5\u8fd4\u56de\u3002");
            return buildEmptyBizDataSet(paramModel);
        }
        List<BizDataService> bizServiceInstances = new ArrayList<>(10);
        // Each fetch rule becomes its own service carrying the organisation, app, the detail's
        // assist index map and assist type, so every rule can run on its own worker.
        params.forEach(param -> {
            param.setAcctOrgID(orgId);
            param.setAppId(appId);
            param.setAssistIndexMap(planDetailModel.getBizAssistIndexMap());
            param.setAssistType(planDetailModel.getAssistType());
            BizDataService service = new BizDataService(param, paramModel);
            service.setCustomParamService(customParamService);
            bizServiceInstances.add(service);
        });

        // 获取业务数据 多线程
        AtomicInteger finishThreadCount = new AtomicInteger(0);
        // A copy-on-write list, because several workers add results at once while the caller
        // thread only reads the list after all of them are counted.
        List<BizDataResult> resultList = new CopyOnWriteArrayList<>();
        int listsize = bizServiceInstances.size();
        Object lock = new Object();
        // Bounds how many tasks are in flight. put blocks once six submitted workers have not yet
        // removed themselves, so at most six tasks are queued or running beyond the pool's three
        // threads.
        ArrayBlockingQueue<BizDataServiceThread> queue = new ArrayBlockingQueue<>(6);
        try {
            // The caller holds the lock from the first submit until wait releases it. The last
            // worker can only notify after taking the lock, so its notification cannot arrive
            // before the caller starts waiting.
            synchronized (lock) {
                Iterator<BizDataService> ite = bizServiceInstances.iterator();
                while (ite.hasNext()) {
                    BizDataServiceThread t = new BizDataServiceThread(ite.next(), resultList, lock, listsize, finishThreadCount, queue, paramModel);
                    try {
                        queue.put(t);
                        if (enablePlatformThreadPool) {
                            ThreadService.execute(t, TaskType.FRM_SUMMARY_BIZ);
                        } else {
                            threadPool.executeIncludeRequestContext(t);
                        }
                    } catch (InterruptedException e) {
                        logger.error(ThrowableHelper.toString(e));
                        String errorMsgTag = ThrowableHelper.toString(e);
                        // 更新任务状态中的业务对账状态
                        AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
                            new String[] { errorMsgTag, errorMsgTag });
                        // The task was never submitted, so it counts as finished here.
                        finishThreadCount.getAndIncrement();
                    }
                }
                // This waits until every task is counted as finished; the worker that brings the
                // count up to listsize notifies.
                while (finishThreadCount.get() < listsize) {
                    // wait releases the lock and is re-checked in a loop, so a spurious wakeup
                    // before the count reaches listsize just waits again.
                    lock.wait();
                }
            }
        } catch (Throwable e) {
            // Any other failure, including an interrupt while waiting, marks the task as errored.
            // The method then still goes on with whatever results were collected so far.
            logger.error(ThrowableHelper.toString(e));
            String errorMsgTag = ThrowableHelper.toString(e);
            // 更新任务状态中的业务对账状态
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
                new String[] { errorMsgTag, errorMsgTag });
        }
        Map<String, Integer> needQueryBasedataIndex = planDetailModel.getBizAssistIndexMap();
        Algo algo = Algo.create("BizDataService");
        // With no results, sumDataSet gets a null data set and returns the empty business data
        // set.
        if (resultList.isEmpty()) {
            return sumDataSet(null, paramModel, planDetailModel.getBalanceDc(), null, needQueryBasedataIndex);
        }
        // 多个sql合并
        Map<String, Set<Long>> needQueryBasedata = new HashMap<>(10);
        DataSet dataSet = null;
        for (BizDataResult dataResult : resultList) {
            Map<String, Set<Long>> splitQueryBasedata = dataResult.getNeedQueryBasedata();
            // Collects each result's ids that need a master-id lookup into one map keyed the same
            // way, so sumDataSet queries each key once.
            ReconciliationUtil.mergeAssistMap(splitQueryBasedata, needQueryBasedata, 0L);
            String cacheId = dataResult.getResultCacheId();
            if (StringUtils.isEmpty(cacheId)) {
                continue;
            }
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            // Results with no cache id or an empty cached set are skipped. If every result is
            // skipped, dataSet stays null and sumDataSet returns the empty set.
            if (cacheDataSet.getRowCount() == 0) {
                continue;
            }
            DataSet ruleDataSet = cacheDataSet.toDataSet(algo, true);
            if (dataSet == null) {
                dataSet = ruleDataSet;
                continue;
            }
            // Unions the per-rule data sets into one; they are expected to share the same columns.
            dataSet = dataSet.union(ruleDataSet);
        }

        return sumDataSet(dataSet, paramModel, planDetailModel.getBalanceDc(), needQueryBasedata, needQueryBasedataIndex);
    }

    public static DataSet sumDataSet(DataSet dataSet, ReconciliationParamModel paramModel, BalanceDcEnum balanceDc, Map<String, Set<Long>> needQueryBasedata,
        Map<String, Integer> needQueryBasedataIndex) {
        // A null input gives the empty business data set and skips the master-id mapping and the
        // balance calculation.
        if (dataSet == null) {
            return buildEmptyBizDataSet(paramModel);
        }
        // 组内汇总 by group_concat
        DataSet sumDataSet = dataSet.groupBy(new String[] { "currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app" })
            .agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rule", "rules").sum("openingbalance_app").sum("debitamount_app")
            .sum("creditamount_app").sum("closingbalance_app").finish();
        // 根据基础资料的Id，查找masterId
        Set<String> groupByFields = new HashSet<>(needQueryBasedata.size());
        // Working column list for the joins below. One assist column at a time is swapped for an
        // aliased master-id expression, then restored.
        List<String> collectField =
            Arrays.stream(sumDataSet.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());
        for (Map.Entry<String, Set<Long>> entries : needQueryBasedata.entrySet()) {
            Set<Long> idSet = entries.getValue();
            // Keys with no ids are skipped, so their assist column keeps the raw ids.
            if (idSet.isEmpty()) {
                continue;
            }
            String key = entries.getKey();
            // Keys are "type.entity": the first part decides the lookup table, and the second part
            // is the entity queried when the type is base data.
            String[] keySplit = key.split("\\.");
            // 去掉0值
            idSet.remove(0L);
            // 辅助维度结果
            DataSet baseDataAssistDataSet = null;
            // 单据上辅助项位置
            int assistIndex = needQueryBasedataIndex.get(key);
            // For example, an assist index of 3 gives "assist3_app", and that column's ids are
            // replaced by their master ids.
            String replaceField = "assist" + assistIndex + "_app";
            // 批量查询并修改对应字段名称为masterid
            collectField.remove(replaceField);
            // The select below uses "basedatamid assistN_app", so the joined master id takes over
            // the assist column's name and the column set stays the same.
            collectField.add("basedatamid " + replaceField);
            QFilter idFilter = new QFilter("id", "in", idSet);
            // Base data types look up id to masterid in their own entity; any other type uses
            // bos_assistantdata_detail.
            if (AssistDataType.isBaseDataType(keySplit[0])) {
                baseDataAssistDataSet = QueryServiceHelper.queryDataSet("ALGO_GETMASTERID", keySplit[1], "id basdataid,masterid basedatamid", new QFilter[] { idFilter }, null);
            } else {
                baseDataAssistDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bos_assistantdata_detail", "id basdataid,masterid basedatamid",
                    new QFilter[] { idFilter }, null);
            }
            // A left join keeps every summed row. A row whose id has no match gets a null assist,
            // which is turned into 0L below.
            sumDataSet = sumDataSet.leftJoin(baseDataAssistDataSet).on(replaceField, "basdataid").select(collectField.toArray(new String[] {})).finish();
            // 替换回对应字段名称
            collectField.remove("basedatamid " + replaceField);
            collectField.add(replaceField);
        }
        // 多次join，只join辅助项，group by 合并重复数据
        groupByFields.add("currency");
        groupByFields.addAll(Arrays.asList(BIZ_ASSIST_FIELDS));
        // 辅助项为空时补0
        sumDataSet = sumDataSet.updateFields(BIZ_ASSIST_FIELDS, BIZ_ASSIST_FIELDS_EXP);
        // Regrouping is needed because several ids can share one master id, which would leave
        // duplicate keys after the joins. The rules are distinct-concatenated again and the
        // amounts summed again.
        sumDataSet = sumDataSet.groupBy(groupByFields.toArray(new String[] {}))
            .agg((new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType)), "rules", "rules").sum("openingbalance_app").sum("debitamount_app")
            .sum("creditamount_app").sum("closingbalance_app").finish();
        // 判断余额方向后修改期初或期末余额
        if (!paramModel.isInit()) {
            // Skipped for an opening reconciliation, which only compares opening balances.
            sumDataSet = calcBalance(sumDataSet, balanceDc, paramModel.isHasStart(), paramModel.isHasClose());
        }
        return sumDataSet;
    }

    /**
     * One worker per BizDataService. It records failures on the task, frees its queue slot, adds
     * any result to the shared list and counts itself, waking the caller when it is the last.
     */
    static class BizDataServiceThread implements Runnable {
        private final ArrayBlockingQueue<BizDataServiceThread> queue;
        private BizDataService bizDataService;
        private List<BizDataResult> resultList;
        private final Object lock;
        private final int listsize;
        private AtomicInteger finishThreadCount;
        private ReconciliationParamModel paramModel;

        BizDataServiceThread(BizDataService bizDataService, List<BizDataResult> resultList, Object lock, int listsize, AtomicInteger finishThreadCount,
            ArrayBlockingQueue<BizDataServiceThread> queue, ReconciliationParamModel paramModel) {
            this.bizDataService = bizDataService;
            this.resultList = resultList;
            this.lock = lock;
            this.listsize = listsize;
            this.finishThreadCount = finishThreadCount;
            this.queue = queue;
            this.paramModel = paramModel;
        }

        @Override
        public void run() {
            TaskInfo taskInfo = paramModel.getTaskInfo();
            String batchNo = taskInfo.getBatchNo();
            Long taskId = taskInfo.getId();
            try {
                try {
                    // A failure here marks the task as errored, but the finally block still runs,
                    // so the worker is always counted and the caller never waits on it for ever.
                    bizDataService.execute();
                } catch (Throwable e) {
                    logger.error(e);
                    String errorMsgTag = ThrowableHelper.toString(e);
                    // 更新任务状态中的业务对账状态
                    AppCacheHelper.updateTaskStatusWithDB(batchNo, String.valueOf(taskId), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
                        new String[] { errorMsgTag, errorMsgTag });
                }
            } finally {
                // Frees this worker's slot, so the caller's blocked put can submit the next
                // service; without it, submission would stall once six workers had run.
                if (!queue.remove(this)) {// 释放队列位置
                }
                try {
                    // A result is collected even after a failed execute if the service reports
                    // one; a failure while reading it is recorded on the task in the same way.
                    if (bizDataService.hasResult()) {
                        BizDataResult dataResult = bizDataService.getDataResult();
                        resultList.add(dataResult);
                    }
                } catch (Throwable e) {
                    logger.error(ThrowableHelper.toString(e));
                    String errorMsgTag = ThrowableHelper.toString(e);
                    // 更新任务状态中的业务对账状态
                    AppCacheHelper.updateTaskStatusWithDB(batchNo, String.valueOf(taskId), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
                        new String[] { errorMsgTag, errorMsgTag });
                }
                // A worker is counted only after its result is added, and a failed execute counts
                // as finished too, so the waiting caller is still woken when a service throws. Only
                // the worker that brings the count up to listsize wakes the caller.
                if (listsize == finishThreadCount.incrementAndGet()) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * 重新计算期初或期末余额
     * 
     * @param dataSet
     * @param balanceDc
     * @param hasStart
     * @param hasEnd
     * @return
     */
    protected static DataSet calcBalance(DataSet dataSet, BalanceDcEnum balanceDc, boolean hasStart, boolean hasEnd) {
        // Chooses one recomputed field. Any direction other than DEBIT, including EMPTY or null,
        // uses the credit formulas. When the opening balance is present it wins, so the closing
        // balance is derived. Only when there is no opening but there is a closing is the opening
        // derived. With neither, the data set is returned unchanged.
        String[] updateExpr = null;
        // 借余额方向
        if (BalanceDcEnum.DEBIT == balanceDc) {
            if (hasStart) {
                updateExpr = debit_updateEnd;
            } else if (hasEnd) {
                updateExpr = debit_updateStart;
            }
        } else {
            if (hasStart) {
                updateExpr = credit_updateEnd;
            } else if (hasEnd) {
                updateExpr = credit_updateStart;
            }
        }
        if (updateExpr != null) {
            // For example, debit, opening 100, debit 30 and credit 10 gives closing 100 + 30 - 10
            // = 120. For credit, the same numbers give 100 - 30 + 10 = 80.
            return dataSet.updateField(updateExpr[0], updateExpr[1]);
        }
        return dataSet;

    }

    /**
     * 对dataset进行cache
     * 
     * @param ds
     * @param taskId
     * @param planDetailID
     * @return
     */
    public static String transferToCache(DataSet ds, Long taskId, Long planDetailID) {
        long cacheStart = System.currentTimeMillis();
        CacheHint cacheHint = new CacheHint();
        // Page size comes from the bos.billlist.pagesize setting, with 100000 rows when it is not
        // set.
        cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 100000));
        // 60 * 60 * 2 = 7200 seconds, so the cached set expires two hours after caching.
        int timeout = 60 * 60 * 2;
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        String cacheId = ds.cache(cacheHint).getCacheId();
        // Reused to hold the elapsed milliseconds, which are logged with the task and plan detail
        // ids.
        cacheStart = System.currentTimeMillis() - cacheStart;
        logger.info(String.format("taikId:%s,planDetailId:%s,CacheDataSet\u8017\u65f6\uff1a%s", taskId, planDetailID, cacheStart));
        return cacheId;
    }

    /**
     * 业务数据|金蝶(总账)数据汇总计算
     * 
     * @param paramModel
     * @param planModel
     * @param detailModel
     * @param bizDataSet
     * @param glDataSet
     * @param reconTab
     */
    public static boolean joinDataSet(ReconciliationParamModel paramModel, BizReconPlanModel planModel, BizReconPlanDetailModel detailModel, DataSet bizDataSet, DataSet glDataSet,
        int reconTab) {
        String cacheId = null;// 存入内存的对账结果数据缓存
        // 辅助项空值补0L
        RowMeta bizRowMeta = bizDataSet.getRowMeta();
        List<String> bizFieldNames = Arrays.asList(bizRowMeta.getFieldNames());
        RowMeta glRowMeta = glDataSet.getRowMeta();
        List<String> glFieldNames = Arrays.asList(glRowMeta.getFieldNames());
        // Null assists become 0L on both sides, because the equality join below would not match
        // two nulls. Only columns that exist are updated, so a side may have fewer than eight.
        for (int i = 1; i <= 8; i++) {
            String assistApp = "assist" + i + "_app";
            if (bizFieldNames.contains(assistApp)) {
                String expr = "case when " + assistApp + " is null then 0L else " + assistApp + " end";
                bizDataSet = bizDataSet.updateField(assistApp, expr);
            }
            String assistGl = "assist" + i + "_gl";
            if (glFieldNames.contains(assistGl)) {
                String expr = "case when " + assistGl + " is null then 0L else " + assistGl + " end";
                glDataSet = glDataSet.updateField(assistGl, expr);
            }
        }
        // A full join keeps rows found on only one side. Their other side's columns are null and
        // are zero-filled below, so a one-sided amount shows up as a difference.
        JoinDataSet dataSet = bizDataSet.fullJoin(glDataSet).on("currency", "currency_gl");
        DataSet joinDataSet = null;

        // Account-only reconciliation joins on currency alone; every other tab also matches all
        // eight assist pairs.
        if (reconTab != AssistTypeEnum.Acct.getValue()) {
            // 全联接-核算维度已定义
            dataSet = dataSet.on("assist1_app", "assist1_gl").on("assist2_app", "assist2_gl").on("assist3_app", "assist3_gl").on("assist4_app", "assist4_gl").on("assist5_app", "assist5_gl")
                .on("assist6_app", "assist6_gl").on("assist7_app", "assist7_gl").on("assist8_app", "assist8_gl");
            joinDataSet = dataSet
                .select(bizFieldArr,
                    new String[] { "currency_gl", "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl", "openingbalance_gl",
                        "debitamount_gl", "creditamount_gl", "closingbalance_gl", "glassgrps", "account" })
                .finish();
            // Rows found only in the ledger have a null business currency, so the ledger currency
            // is used.
            joinDataSet = joinDataSet.updateField("currency", "case when currency is null then currency_gl else currency end");
        } else {
            joinDataSet = dataSet.select(accountFieldArr).finish();
            // Adds the ledger assist, glassgrps and account columns as null, so both branches give
            // the column set that allFieldArr or initAllFieldArr selects.
            joinDataSet = joinDataSet
                .addNullField(new String[] { "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl", "glassgrps", "account" });
        }
        // 空值补0
        joinDataSet = joinDataSet.updateFields(amountFields, initAmountExp);
        joinDataSet = joinDataSet.updateFields(BIZ_ASSIST_FIELDS, BIZ_ASSIST_FIELDS_EXP);
        // Must run after the business assists are zero-filled, because the ledger fallback copies
        // the business value.
        joinDataSet = joinDataSet.updateFields(GL_ASSIST_FIELDS, GL_ASSIST_FIELDS_EXP);
        String[] allFields = null;
        boolean init = paramModel.isInit();
        if (init) {
            allFields = initAllFieldArr;
        } else {
            allFields = allFieldArr;
        }
        // 2、期初期末类型计算
        joinDataSet = joinDataSet.select(allFields);
        // 标记差异
        joinDataSet = joinDataSet.addNullField("status");
        if (init) {
            // Status 0 marks a difference and 1 a match; for an opening reconciliation, any
            // non-zero init_diff is a difference.
            joinDataSet = joinDataSet.updateField("status", "case when init_diff <> 0 then 0 else 1 end");// 0=对账有差异
        } else {
            // For a period reconciliation, the status expression depends on the detail's balance
            // basis, that is, on which amounts are compared.
            joinDataSet = joinDataSet.updateField("status", ReconciliationAmountTypeUtil.getBalanceExpr(detailModel.getBalanceBasis()));
        }
        boolean api = paramModel.isApi();
        // 3、根据差异更新任务状态
        boolean reconEqual = true;
        // Status-only mode records a result only when some row differs. If none differs, no task
        // update is made here and true is returned.
        if (DataTypeEnum.OnlyStatus == paramModel.getDataType()) {
            if (joinDataSet.hasNext()) {
                // Only one row with status 0 is needed to decide the outcome, hence limit 1.
                DataSet resultDataSet = joinDataSet.executeSql("select status where status = 0 limit 1");
                if (resultDataSet.hasNext()) {
                    reconEqual = false;
                    if (!init) {
                        // A difference counts as a pass only for an API call with closeParam
                        // false; in every other case it is a fail. An opening reconciliation with
                        // a difference is always a fail.
                        reconEqual = api && isEqual(false, detailModel.isCloseParam());
                    }
                    // 更新任务状态中的业务对账状态
                    ReconcilationResultEnum reconcilationResult = reconEqual ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail;
                    AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", reconcilationResult, null, TaskStatusEnum.FINISHED, null,
                        null);
                }
                resultDataSet.close();
            }
            joinDataSet.close();
        } else if (DataTypeEnum.NotDetail == paramModel.getDataType()) {
            // With no joined rows, both sides are empty, so the task passes and nothing is cached.
            if (!joinDataSet.hasNext()) {
                // 更新任务状态中的业务对账状态
                AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", ReconcilationResultEnum.Pass, null, null, null, null);
                return true;
            }
            // Probes a copy, so that reading the status rows leaves joinDataSet whole for the
            // caching below.
            DataSet resultDataSet = joinDataSet.copy().executeSql("select status where status = 0 limit 1");
            if (resultDataSet.hasNext()) {
                reconEqual = false;
                if (!init) {
                    reconEqual = api && isEqual(false, detailModel.isCloseParam());
                }
                // 更新任务状态中的业务对账状态
                ReconcilationResultEnum reconcilationResult = reconEqual ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail;
                AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", reconcilationResult, null, null, null, null);
            } else {
                // 更新任务状态中的业务对账状态
                AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", ReconcilationResultEnum.Pass, null, null, null, null);
            }
            // Adds constant columns holding the reconciliation tab and the plan detail id, so the
            // cached rows can be told apart per detail and tab.
            joinDataSet = joinDataSet.addFields(new String[] { reconTab + "", detailModel.getId() + "" }, new String[] { "assisttype", "plandetailid" });
            cacheId = ReconServiceHelper.transferToCache(joinDataSet, paramModel.getTaskInfo().getId(), detailModel.getId());
            // Registers the cache id under the task id and plan detail id, so later reads can find
            // this detail's joined rows.
            AppCacheHelper.putTaskCache(paramModel.getTaskInfo().getId() + "", detailModel.getId() + "", cacheId);

        }
        // Data types other than the two handled above make no task update and no cache, and return
        // true.
        return reconEqual;
    }

    /**
     * 对账不平且closeParam为false时视为平
     * 
     * @param reconEqual 业务对账结果
     * @param closeParam
     * @return
     */
    private static boolean isEqual(boolean reconEqual, boolean closeParam) {
        // Only a failed result with closeParam false becomes true; otherwise the input is returned
        // unchanged.
        if (!reconEqual && !closeParam) {
            reconEqual = true;
        }
        return reconEqual;
    }

    public static void setDc(BizReconPlanDetailModel planDetailModel, Map<Long, Integer> dcMap) {
        BalanceDcEnum balanceDc = planDetailModel.getBalanceDc();
        Set<Long> accountIds = planDetailModel.getAccountIds();
        BigDecimal dcBigDecimal = BigDecimal.ONE;
        int dc = 0;
        // Only an EMPTY direction with at least one account is resolved from the accounts. It uses
        // the first account the set's iterator yields, and an account missing from dcMap counts as
        // 1.
        if (BalanceDcEnum.EMPTY == balanceDc && accountIds.size() > 0) {
            // 无借贷余额平时
            // 默认取第一个
            Long accountId = accountIds.iterator().next();
            dc = dcMap.get(accountId) == null ? 1 : dcMap.get(accountId);
            dcBigDecimal = new BigDecimal(dc);
            // The enum is looked up from the dc text first and then overridden for the two known
            // values. For example, dc -1 gives CREDIT with a dc of -1. A value that is neither 1
            // nor -1 keeps what getEnum returned.
            balanceDc = BalanceDcEnum.getEnum(String.valueOf(dcBigDecimal));
            planDetailModel.setBalanceDc(balanceDc);
            if (-1 == dc) {
                planDetailModel.setBalanceDc(BalanceDcEnum.CREDIT);
            } else if (1 == dc) {
                planDetailModel.setBalanceDc(BalanceDcEnum.DEBIT);
            }
        } else if (BalanceDcEnum.EMPTY != balanceDc) {
            // An explicit direction takes its numeric dc from ReconciliationUtil. An EMPTY
            // direction with no accounts keeps ONE and leaves the enum unset.
            dcBigDecimal = ReconciliationUtil.getBalanceDc(balanceDc);
        }
        // 默认借余额
        planDetailModel.setDc(dcBigDecimal);
    }
}
