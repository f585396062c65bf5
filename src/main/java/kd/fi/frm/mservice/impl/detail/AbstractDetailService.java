/*
 * Reconciles business bills against general-ledger vouchers in detail for one account
 * organisation, period and account table, and stores the resulting difference rows and per-side
 * totals in the application cache. prepare loads the plan, data rule and rule parameters, resolves
 * leaf accounts and voucher filters, and fixes the detail row layout. innerExecute then takes the
 * parameters grouped by business entity, runs one DetailTask per parameter on a thread pool, and
 * waits on a latch before moving to the next entity. Each task queries bills, reads
 * bill-to-voucher relations and the cached vouchers, and passes them to handleRelationMulTo1. That
 * method merges both sides in voucher-id order and leaves bills linked to several vouchers to
 * handleRelation1ToMul. A row budget is read from the cache and written back after each pass, and
 * it limits how many rows are kept unless the run is an export or show-all.
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.gldata.DetailDataFormat;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.ReconServiceHelper;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptBizDataQueryService;

/**
 * Package-private base whose fields are filled in a fixed order. The constructor builds
 * paramModel, prepare sets the plan, rule, filters and row layout, and the execution methods then
 * read these fields, partly from worker threads.
 */
class AbstractDetailService extends AbstractReconciliationService {
    protected static final Log logger = LogFactory.getLog(AbstractDetailService.class);

    /**
     * Fixed pool of three threads shared by every instance. DetailTask runs here unless prepare
     * turned enablePlatformThreadPool on, in which case ThreadService runs the tasks instead.
     */
    public static final ThreadPool DETAIL_THREAD_POOL = ThreadPools.newFixedThreadPool("frm-abstractdetailservice", 3);

    /**
     * Default cap on kept detail rows when the run is neither an export nor show-all. It is read
     * once when the class loads, so a non-numeric property value makes Integer.parseInt fail class
     * initialisation.
     */
    protected static final int DETAIL_LIMIT =
            Integer.parseInt(System.getProperty("prop.fi.ai.recon.detaillimit", "1000"));

    public static final String MUL_TO_MUL_CACHE_KEY_SUFFIX = "mul2mul";

    /**
     * Default bill-side values for a row that has no bill. fillBillValues copies the first
     * fourteen entries into slots 0 to 13.
     */
    private static Object[] noBillArray = new Object[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, "", 0L, "", -1,
            BigDecimal.ZERO};

    /**
     * Default voucher-side values, copied into slots 15 to 18 when a row has no voucher.
     */
    private static Object[] noVchArray = new Object[]{0L, "", -1, BigDecimal.ZERO};

    /**
     * 参数对象
     */
    protected RelationDataParam3 param;

    /**
     * 所有的要查询业务单据的策略参数，比如辅助项集合，类型（借/贷）
     */
    protected final List<BizDataParam> ruleParams = new ArrayList<>();

    /**
     * 凭证要过滤的条件，如币别，期间，账簿类型
     */
    protected List<QFilter> comDapFilters = new ArrayList<>();

    /**
     * Narrower filter list used for the reverse-relation query. initComDapFilters gives it the
     * org, account, assist-group, period and analyse-voucher conditions. It does not get the book
     * type, currency, voucher org or voucher period conditions that comDapFilters also carries.
     */
    protected List<QFilter> reverseVchFilters = new ArrayList<>();

    // 仅当对账表没有启用反向过滤时才有值
    Set<Long> reverseRelationVchIds = new HashSet<>();

    /**
     * 所有详细对账表参与对账的科目
     */
    protected Set<Long> acctIdSet = new HashSet<>();

    /**
     * key是业务实体，value是该实体下所有将要查询的业务数据参数
     */
    protected Map<String, List<BizDataParam>> group = new HashMap<>();

    /**
     * 查询凭证分录时指定要返回的字段
     */
    protected String selector = "";

    /**
     * Entry amount filter chosen by getSelectField: non-zero debit or credit, in local or original
     * currency. It stays null for STATUS when the amount type is neither DEBIT nor CREDIT, and for
     * any other detail type.
     */
    protected QFilter handVchDcFilter = null;

    /**
     * Name of the first organisation that DetailDataFormat.getAllOrgName returns; set in prepare.
     */
    protected String orgName = "";

    /**
     * 凭证分录期间过滤条件
     */
    protected QFilter periodFilter = null;

    /**
     * Progress share per rule, computed in prepare as floor(80 / number of kept rule parameters).
     * For example, 3 rules give 26 and 80 rules give 1.
     */
    protected int progressStep = 0;

    protected FrmLogger frmLogger;

    protected BizReconPlanDetailModel detailModel;

    /**
     * Union of the voucher ids matched to bills across all entities. innerExecute adds each
     * entity's concurrent set only after that entity's tasks have finished, so this plain set is
     * written only from the calling thread.
     */
    protected Set<Long> allRelateVchIds = new HashSet<>(16);

    /**
     * Set by execute from prepare's result. It stays false when prepare throws.
     */
    protected boolean prepared = false;

    /*** 自定义参数 */
    private AbstractCustomParamService customParamService;

    /**
     * 业务应用关联总账配置
     */
    protected DynamicObject bizAppRefGlConfig;

    /**
     * 映射凭证id类型是否为文本
     */
    protected boolean isVchIdStr;

    /**
     * Application config loaded in prepare. Its reverse flag decides whether the reverse-relation
     * voucher ids are fetched.
     */
    protected DynamicObject bizAppConfig;

    /**
     * 文本凭证id映射的id值和原id值得map
     */
    protected Map<Long, Object> indexVchMap = new HashMap<>();

    /**
     * 文本凭证id映射的原id值和映射id值得map
     */
    protected Map<Object, Long> vchIndexMap = new HashMap<>();

    /**
     * 详细对账数据 rowMeta
     */
    private RowMeta detailRowMeta;

    /**
     * Returns the live set rather than a copy, so callers also see ids added by later entities.
     */
    public Set<Long> getAllRelateVchIds() {
        return allRelateVchIds;
    }

    /**
     * The caller's currency is pushed into param before buildParam copies it into the fresh
     * paramModel, so both carry the same currency. The caller's FrmLogger is then registered
     * through ReconciliationUtil.initFrmLoggerCache.
     */
    public AbstractDetailService(RelationDataParam3 param, ReconciliationParamModel paramModel) {
        param.setCurrency(paramModel.getCurrency());
        this.param = param;
        buildParam(paramModel);
        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
    }

    @Override
    public void execute() {
        // prepare either returns true or throws, so the branch below runs only after a failure.
        // The catch first records the error status and the message. Then the task is marked
        // FINISHED in the cache and linked to its plan and rule (rule id 0L when no rule was
        // loaded) when a plan was found. Finally it is closed through TaskDao.finishTask.
        try {
            prepared = this.prepare();
        } catch (Throwable tx) {
            logger.error("明细对账prepare", tx);
            String errorMsgTag = ThrowableHelper.toString(tx);
            AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(),
                    String.valueOf(paramModel.getTaskInfo().getId()), ReconcilationResultEnum.error, null,
                    TaskStatusEnum.ERROR, null, new String[]{errorMsgTag, errorMsgTag});
        }
        if (!prepared) {
            TaskInfo taskInfo = paramModel.getTaskInfo();
            taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
            // 错误后更新状态
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                    SerializationUtils.serializeToBase64(taskInfo));
            // 更新数据库
            if (planModel != null) {
                TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
            }
            TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
        }
    }

    /**
     * Passes count to AppCacheHelper.updateTaskStatusWithDB with every other status argument null.
     * innerExecute calls this once per entity with that entity's rule-parameter count.
     */
    protected void calcProgress(int count, TaskInfo taskInfo) {
        AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, null, count, null);
    }

    /**
     * Builds a new paramModel instead of reusing the caller's. Account, period, book type,
     * currency and account table come from param, and the single org id is param's account org.
     * Task, detail type, assist and custom settings come from the source model, and analyse
     * settings are copied only in analyse mode. DetailTask later reads the org back as the first
     * element of getOrgIds.
     */
    private void buildParam(ReconciliationParamModel srcParamModel) {
        this.paramModel = new ReconciliationParamModel();
        paramModel.setAccountIds(param.getAccountIds());
        paramModel.setDataType(DataTypeEnum.Detail);
        paramModel.setInit(false);
        paramModel.setPeriodId(param.getPeriodid());
        paramModel.setBookTypeId(param.getAcctBookTypeID());
        paramModel.setLocalCurrency(srcParamModel.isLocalCurrency());
        paramModel.getOrgIds().add(param.getAcctOrgID());
        paramModel.setCurrency(param.getCurrency());
        paramModel.setAccountTable(param.getAccountTableId());
        if (srcParamModel.isAnalyzeMode()) {
            paramModel.setAnalyzeBillId(srcParamModel.getAnalyzeBillId());
            paramModel.setAnalyzeVoucherId(srcParamModel.getAnalyzeVoucherId());
            paramModel.setAnalyzeRuleIds(srcParamModel.getAnalyzeRuleIds());
            paramModel.setPrintDataSet(srcParamModel.getPrintDataSet());
            paramModel.setAnalyzeMode();
        }
        paramModel.setTaskInfo(srcParamModel.getTaskInfo());
        paramModel.setDetailTypeEnum(srcParamModel.getDetailTypeEnum());
        paramModel.setBizOrgIds(srcParamModel.getBizOrgIds());
        paramModel.setPlanDetailId(srcParamModel.getPlanDetailId());
        paramModel.setBizAssistTable(srcParamModel.getBizAssistTable());
        paramModel.setAssist(srcParamModel.getAssist());
        paramModel.setCustomParam(srcParamModel.getCustomParam());
        paramModel.setAssistTypeEnum(srcParamModel.getAssistTypeEnum());
        frmLogger = srcParamModel.getFrmLogger();

    }

    /**
     * 获取对账表所有的末级科目id
     */
    protected void getAllLeafAccts(Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // Account ids come from the first source that applies. First, the ids passed in param.
        // Otherwise, if the frm_acct_assistid_enable switch is on, the accounts matched to the
        // plan's assist-type conditions. Otherwise, accounts for the assist types in param's
        // assist map, or the detail model's assist account types when that map is empty.
        // getDetailAccountId then fills both output sets from these ids. This reads detailModel
        // and planModel, so getDataRule must run first.
        Set<Long> accountIds = new HashSet<>(10);
        //先判断接口下是否有acctId
        if (param.getAccountIds() != null && param.getAccountIds().isEmpty() == false) {
            accountIds.addAll(param.getAccountIds());
            // 根据辅助项方案反向匹配科目
        } else {
            boolean getAcctByAssistIdEnable =
                    FaBillParamUtils.getBooleanValue(0L, "frm_acct_assistid_enable");
            if (getAcctByAssistIdEnable) {
                accountIds = ReconServiceHelper.getAcctIdsByAssistConfig(detailModel.getAsstTypeCondList(),
                        planModel.getAccoutTableId(),
                        planModel.getOrgId(), paramModel.getPeriodId());
            } else {
                //判断assistMap是否有值
                List<String> assistTypeList = new ArrayList<>(10);
                if (param.getAssistMap() != null && param.getAssistMap().size() > 0) {
                    assistTypeList.addAll(param.getAssistMap().keySet());
                } else {
                    assistTypeList.addAll(detailModel.getAssistAcctTypeList());
                }
                accountIds = ReconServiceHelper.getAcctIds(assistTypeList,
                        param.getAccountTableId(),
                        param.getAcctOrgID(), param.getPeriodid());
            }
        }
        ReconciliationUtil.getDetailAccountId(param.getAcctOrgID(),
                param.getAccountTableId(), param.getPeriodid(), accountIds, acctIdSet, acctMasterSet);
    }

    protected void getDataRule() {
        // Loads the inputs in dependency order: plan, data rule with custom params, common
        // filters, detail model and its assists, then the BizDataParam list. A missing plan throws
        // KDBizException with the no-plan result name, and execute records that as a task error.
        planModel = ReconciliationUtil.getPlanModel(param.getAcctBookTypeID(),
                param.getAcctOrgID(), param.getAppId(), param.getPeriodid(), paramModel.getPlanDetailId());
        if (planModel == null) {
            throw new KDBizException(ReconcilationResultEnum.noExecPlan.getName());
        }
        dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
        CustomParamUtil.setCustomParam(paramModel, dataRule);
        Map<Object, DynamicObject> commonFilterMap =
                ReconciliationParmUtil.getAllCommonFilter();

        initFunctionPk(param.getAcctOrgID(), commonFilterMap);

        this.detailModel = ReconciliationUtil.getDetailModel(planModel, param.getId());

        ReconciliationUtil.planDetailAssist(this.detailModel, param.getAcctOrgID());
        this.customParamService = CustomParamUtil.paramConversion(paramModel, detailModel, param);
        param.setAssistValueRange(this.detailModel.getAssistValueRange());
        List<BizDataParam> params =
                ReconciliationParmUtil.getDataRuleParam(this.detailModel, dataRule, detailModel.getAmountTypeList(),
                        paramModel, param.getAcctOrgID(), planModel.getReconAmountType());
        // needQuery stays true for account-based assists. For other assist types,
        // AssistMappingUtil.getAssistQueryMap decides it and fills assistQueryMap, which becomes
        // the only entry of bizAssistIdSetMapList.
        boolean needQuery = true;
        String bizAssistTable = paramModel.getBizAssistTable();
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(8);
        AssistTypeEnum assistType = detailModel.getAssistType();
        // For account-based assists, the map parsed from the passed biz assist table is used when
        // it is non-empty. Otherwise the maps are derived from the detail model's per-account
        // business filters.
        if (AssistTypeEnum.Acct == assistType) {
            Map<String, Set<Long>> bizAssistMap = new HashMap<>(8);
            if (!StringUtils.isEmpty(bizAssistTable)) {
                bizAssistMap = ReconciliationUtil.getBizAssistMap(bizAssistTable);
            }
            if (!CollectionUtils.isEmpty(bizAssistMap)) {
                bizAssistIdSetMapList.add(bizAssistMap);
            } else {
                // 根据科目过滤业务数据中的辅助项id
                bizAssistIdSetMapList = AssistMappingUtil
                        .acctBizFilterToBizAssistMap(detailModel.getBizFilterAssistMapList());
            }
        } else {
            Map<String, Set<Long>> assistQueryMap = new HashMap<>(8);
            // Only the first parameter's assist map list is handed to getAssistQueryMap; with no
            // parameters an empty list is used.
            List<Map<String, Set<Long>>> tmpBizAssistMapList =
                    params.size() == 0 ? new ArrayList<>(0) : params.get(0).getBizAssistIdSetMapList();
            needQuery = AssistMappingUtil
                    .getAssistQueryMap(paramModel.getTaskInfo().getOrgId(), detailModel.getAssistDataMapping(), bizAssistTable,
                            paramModel.getAssist(), tmpBizAssistMapList, assistQueryMap);
            bizAssistIdSetMapList.add(assistQueryMap);
        }

        // Every parameter gets the same needQuery flag and the same assist map list. A parameter
        // is kept only when its source config's dimension keys include every key of param's biz
        // assist map, so an empty biz assist map keeps all of them. For example, dimension keys
        // {a, b} keep a request on {a} but drop a request on {a, c}.
        for (BizDataParam bizParam : params) {
            bizParam.setNeedQueryBiz(needQuery);
            bizParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
            boolean contains = false;

            BizDataSourceConfig config = bizParam.getSourceConfig();
            // 判断传入的 辅助项是否 全面包含辅助项（包含辅助项）
            if (config.getDimPropMap().keySet().containsAll(param.getBizAssistMap().keySet())) {
                contains = true;
            }
            if (contains) {
                bizParam.setSourceConfig(config);
                ruleParams.add(bizParam);
            }
        }
        // Groups the kept parameters by business entity; innerExecute handles one group at a time.
        this.group = ruleParams.stream().collect(Collectors.groupingBy(BizDataParam::getEntityKey));

        // 重置任务缓存中的进度，并按规则数设置总步骤数
        if (ruleParams.size() > 0) {
            TaskInfo taskInfo = paramModel.getTaskInfo();
            String taskId = String.valueOf(taskInfo.getId());
            String batchNo = taskInfo.getBatchNo();
            String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
            TaskInfo taskCacheInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);
            taskCacheInfo.setExedStep(0);
            taskCacheInfo.setPercent(0);
            taskCacheInfo.setTotalStep(this.ruleParams.size());
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                    SerializationUtils.serializeToBase64(taskCacheInfo));
        }
    }

    @Override
    protected boolean prepare() throws Exception {
        // The order matters. getDataRule sets planModel and detailModel, which getAllLeafAccts
        // needs. getAllLeafAccts fills acctIdSet, which the account filter in initComDapFilters
        // holds by reference. The reverse lookup runs before getSelectField adds its entry-side
        // filter, and that filter goes only to comDapFilters.
        Set<Long> acctMasterSet = new HashSet<>(16);
        getDataRule();

        getAllLeafAccts(acctIdSet, acctMasterSet);

        initComDapFilters();

        bizAppConfig = RptBizAppConfigServiceHelper.getBizAppConfig(planModel.getAppId());
        boolean reverse = bizAppConfig != null && bizAppConfig.getBoolean("reverse");
        // When the application config is missing or its reverse flag is false, voucher ids with
        // reverse relations are fetched using reverseVchFilters. Otherwise the set stays empty.
        if(!reverse) {
            this.reverseRelationVchIds = RelationServiceAdaptor.getReverRelation(frmLogger, reverseVchFilters);
        }


        // param's assist map is merged into its biz assist map only when both are non-empty; 0L is
        // passed to mergeAssistMap.
        Map<String, Set<Long>> assistMap = param.getAssistMap();
        if (!CollectionUtils.isEmpty(assistMap)) {
            Map<String, Set<Long>> bizAssistMap = param.getBizAssistMap();
            if (bizAssistMap != null && bizAssistMap.size() > 0) {
                ReconciliationUtil.mergeAssistMap(bizAssistMap, assistMap, 0L);
            }
        }
        getSelectField();

        Map<Long, String> orgNameMap = DetailDataFormat.getAllOrgName(paramModel);
        // Takes the first entry of the org-name map. An empty map makes next() throw
        // NoSuchElementException, which execute records as an error.
        orgName = orgNameMap.entrySet().iterator().next().getValue();

        // With no kept rule parameters, 80.0 / 0 is positive infinity and the cast gives
        // Integer.MAX_VALUE.
        this.progressStep = (int) Math.floor(80.0 / this.ruleParams.size());

        // 获取系统自定义对账参数
        ReconciliationUtil.initSysParam(paramModel, null);

        // For exports, a DETAIL_NOT_ALL flag keyed by the task id is cached as false.
        if (param.isExport()) {
            String taskId = String.valueOf(paramModel.getTaskInfo().getId());
            AppCacheHelper.putResultCache("DETAIL_NOT_ALL:" + taskId, Boolean.FALSE);
        }
        bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());

        TaskInfo taskInfo = paramModel.getTaskInfo();
        // Without a GL reference config, isVchIdStr keeps its default false and the task's GL
        // config id is not set. With vchidtype "2", DetailTask maps relation rows through
        // handleStrVchId.
        if (bizAppRefGlConfig != null) {
            taskInfo.setGlAppCfgId(bizAppRefGlConfig.getLong("id"));
            isVchIdStr = "2".equals(bizAppRefGlConfig.getString("vchidtype"));
        }
        // Row layout used by every row builder and by storeIntoCache. They write positional slots
        // into it, so it must be set before any task runs.
        detailRowMeta = FRMDataSetModel.getDetailRelateRowMeta();

        //进行关系更新
        TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
        // Chooses between ThreadService and DETAIL_THREAD_POOL for the DetailTask runs in
        // innerExecute4Relation.
        enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(0L, "frm_enable_platform_threadpool");
        return true;
    }

    /**
     * Builds the voucher filters. Org, account, assist-group and period conditions go into both
     * lists. Book type, voucher org, voucher period and currency go only into comDapFilters, and
     * currency is skipped in local-currency mode. In analyse mode with a positive voucher id, both
     * lists are narrowed to that single voucher.
     */
    protected void initComDapFilters() {
        QFilter orgFilter = new QFilter("entries.eorg", "=", param.getAcctOrgID());
        QFilter vchOrgFilter = new QFilter("org", "=", param.getAcctOrgID());
        // 财务组织过滤条件
        comDapFilters.add(orgFilter);
        comDapFilters.add(vchOrgFilter);

        reverseVchFilters.add(orgFilter);

        QFilter bookTypeFilter = new QFilter("booktype", "=", param.getAcctBookTypeID());
        // 账簿类型过滤条件
        comDapFilters.add(bookTypeFilter);
        // acctIdSet is passed by reference, so getAllLeafAccts must fill it before this filter is
        // used.
        QFilter acctFilter = new QFilter("entries.account.id", "in", this.acctIdSet);
        // 科目过滤条件
        comDapFilters.add(acctFilter);

        reverseVchFilters.add(acctFilter);
        // An empty assist-group set adds no assist condition to either list.
        boolean hasAssgrp = param.getAssgrpSet().size() > 0;
        QFilter assFilter = null;
        if (hasAssgrp) {
            assFilter = new QFilter("entries.assgrp", "in", param.getAssgrpSet());
            comDapFilters.add(assFilter);
            reverseVchFilters.add(assFilter);
        }
        if (!paramModel.isLocalCurrency()) {
            QFilter currencyFilter = new QFilter("entries.currency", "=", param.getCurrency());
            /** 币别过滤条件 */
            comDapFilters.add(currencyFilter);
        }
        periodFilter = new QFilter("entries.eperiod", "=", param.getPeriodid());
        QFilter vchPeriodFilter = new QFilter("period", "=", param.getPeriodid());
        comDapFilters.add(periodFilter);
        comDapFilters.add(vchPeriodFilter);
        reverseVchFilters.add(periodFilter);
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
            QFilter idFilter = new QFilter("id", "=", paramModel.getAnalyzeVoucherId());
            comDapFilters.add(idFilter);
            reverseVchFilters.add(idFilter);
        }
    }

    /**
     * Fresh relation query template aimed at gl_voucher for the task's period, account org and
     * business orgs. Callers then set the relation type and the source entity.
     */
    protected RelationParam initRelationParam() {
        RelationParam relationParam = new RelationParam();
        relationParam.setTargetEntity("gl_voucher");
        relationParam.setPeriodId(param.getPeriodid());
        relationParam.setAcctOrgId(param.getAcctOrgID());
        relationParam.setBizOrgIds(paramModel.getBizOrgIds());
        return relationParam;
    }

    protected void innerExecute(Map<String, List<BizDataParam>> group, TaskInfo taskInfo) {
        RelationParam relationParam = initRelationParam();
        relationParam.setRelationType(RelationTypeEnum.DAP);
        // Entities run one after another, while the parameters of one entity run concurrently.
        // innerExecute4Relation returns only after all of them have finished; index is used only
        // for logging.
        int index = 0;
        paramModel.log("group.size(): " + group.size());
        // 按业务实体逐个处理
        for (Map.Entry<String, List<BizDataParam>> mapEntry : group.entrySet()) {
            paramModel.log("loop group, index: " + index);
            String entityKey = mapEntry.getKey();
            List<BizDataParam> bizDataParamLst = mapEntry.getValue();

            // The same RelationParam object is reused for every entity. Changing its source entity
            // here is sound because the previous entity's tasks have all finished.
            relationParam.setSourceEntity(entityKey);
            ConcurrentHashSet<Long> tmpRelateVchIds = innerExecute4Relation(bizDataParamLst, relationParam);
            if (!CollectionUtils.isEmpty(tmpRelateVchIds)) {
                allRelateVchIds.addAll(tmpRelateVchIds);
            }

            index++;
            // Progress is reported once per entity, using the number of rule parameters that
            // entity had.
            calcProgress(bizDataParamLst.size(), taskInfo);
        }

    }

    protected Map<String, Set<Long>> getBizAssistLeaf(Map<String, Set<Long>> bizAssistMasterIdMap) {
        // Expands each master id set using the caller's own sets. 0L is removed and the ids from
        // ReconciliationUtil.getAllByMasterId are added in place, so param's biz assist map
        // changes as well. An entity left empty after dropping 0L gets no entry. For example, {e:
        // {0, 5}} becomes {e: 5 plus the ids found for master 5}, while {e: {0}} yields nothing
        // for e.
        Map<String, Set<Long>> newBizAssistMap = new HashMap<>(bizAssistMasterIdMap.size());
        for (Map.Entry<String, Set<Long>> entry : bizAssistMasterIdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> ids = entry.getValue();
            ids.remove(0L);
            if (ids.size() == 0) {
                continue;
            }
            Set<Long> leafIds = ReconciliationUtil.getAllByMasterId(entry.getKey(), entry.getValue());
            ids.addAll(leafIds);
            newBizAssistMap.put(entity, ids);
        }
        return newBizAssistMap;
    }

    protected ConcurrentHashSet<Long> innerExecute4Relation(List<BizDataParam> bizDataParamLst,
                                                            RelationParam relationParam) {
        // Builds the inputs shared by all parameters of one entity and starts one DetailTask per
        // parameter. It then blocks on a latch sized to the parameter count and returns the
        // voucher ids the tasks matched.
        TaskInfo taskInfo = paramModel.getTaskInfo();
        // 传入的业务辅助核算主数据id
        Map<String, Set<Long>> bizAssistMasterIdMap = param.getBizAssistMap();
        Map<String, Set<Long>> bizAssistIdMap = this.getBizAssistLeaf(bizAssistMasterIdMap);

        String bizAssistTableStr = paramModel.getBizAssistTable();
        DataSet assistMasterDataSet = null;
        boolean needJoinAssistGroup = false;
        // The biz assist table is JSON. Its first list is the header of dimension keys, and each
        // later list is one combination of master ids in header order.
        if (!StringUtils.isEmpty(bizAssistTableStr)) {
            List<List<Object>> bizAssistTable = SerializationUtils.fromJsonString(bizAssistTableStr, List.class);
            List<Object> head = bizAssistTable.get(0);
            // 表头有多个维度且有多行数据时，按辅助项组合过滤
            needJoinAssistGroup = bizAssistTable.size() > 2 && head.size() > 1;
            // A two-key header with two value rows has size 3 and takes this path. A single value
            // row (size 2) or a one-key header does not, and then the bill query gets no
            // combination filter.
            if (needJoinAssistGroup) {
                List<Field> rowMetaField = new ArrayList<>(head.size());
                List<String> orgSelectFields = new ArrayList<>(10);
                for (Object dimKey : head) {
                    // A header key a.b becomes a long column fa_b_mid that holds the master id of
                    // that dimension.
                    String fieldkey = "f" + dimKey.toString().replace(".", "_") + "_mid";
                    rowMetaField.add(new Field(fieldkey, DataType.LongType));
                    orgSelectFields.add(fieldkey);
                }
                RowMeta rowMeta = new RowMeta(rowMetaField.toArray(new Field[0]));
                DataSetBuilder builder = Algo.create("frm_preview_assistgroup").createDataSetBuilder(rowMeta);
                for (int i = 1; i < bizAssistTable.size(); i++) {
                    List<Object> bodyRow = bizAssistTable.get(i);
                    // Cells are parsed through Long.valueOf on their string form, so a non-numeric
                    // cell throws NumberFormatException.
                    Object[] valArray = bodyRow.stream().map(id -> Long.valueOf(id.toString())).toArray();
                    builder.append(valArray);
                }
                assistMasterDataSet = builder.build();
                // For each dimension, the entity rows whose masterid is among the passed masters
                // are joined in on fX_mid = masterid and kept as a new fX_id column. The columns
                // selected so far are carried forward. After the loop each combination row holds a
                // master column and an id column per dimension.
                for (Object dimKey : head) {
                    // 字段名中把维度key的.替换为_
                    String fieldkey = "f" + dimKey.toString().replace(".", "_");
                    // 从维度key中解析实体
                    String[] entitySplit = dimKey.toString().split("\\.");
                    String entityId = "";
                    // The first key segment picks the entity: base-data types use the second
                    // segment as the entity id, other types use the assistant-data detail entity.
                    if (AssistDataType.isBaseDataType(entitySplit[0])) {
                        entityId = entitySplit[1];
                    } else {
                        // 辅助资料使用辅助资料明细实体
                        entityId = "bos_assistantdata_detail";
                    }

                    // bizAssistMasterIdMap is the same map that getBizAssistLeaf changed in place,
                    // so this masterid filter already contains the leaf ids added there.
                    DataSet dataSet = QueryServiceHelper.queryDataSet("frm_preview_assistgroup", entityId,
                            "id,masterid", new QFilter[]{
                                    new QFilter("masterid", "in", bizAssistMasterIdMap.get(dimKey.toString()))
                            }, "");
                    assistMasterDataSet = assistMasterDataSet
                            .join(dataSet).on(fieldkey + "_mid", "masterid")
                            .select(orgSelectFields.toArray(new String[0]), new String[]{"id " + fieldkey + "_id"}).finish();
                    orgSelectFields.add(fieldkey + "_id");
                }
            }
        }
        paramModel.getFrmLogger();
        // vchIdSet holds the analyse voucher id only in analyse mode. Otherwise it stays empty and
        // is passed to the relation lookup as it is.
        Set<Long> vchIdSet = new HashSet<>(1);
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
            vchIdSet.add(paramModel.getAnalyzeVoucherId());
        }

        long bizStart = System.currentTimeMillis();
        // One count per parameter; every DetailTask counts down exactly once in its finally block.
        final CountDownLatch countDownLatch = new CountDownLatch(bizDataParamLst.size());
        ConcurrentHashSet<Long> curRelateVchIds = new ConcurrentHashSet<>();
        // 内层循环用来把详细对账任务拆成多个小任务并发处理
        for (BizDataParam bizDataParam : bizDataParamLst) {
            // The copy is taken here, on the submitting thread, while the original is still open.
            DataSet taskAssistMasterDataSet = assistMasterDataSet == null ? null : assistMasterDataSet.copy();
            DetailTask detailTask = new DetailTask(taskInfo, bizAssistIdMap, bizDataParam, needJoinAssistGroup, taskAssistMasterDataSet,
                    relationParam, vchIdSet, curRelateVchIds, countDownLatch);
            if (enablePlatformThreadPool) {
                ThreadService.execute(detailTask, TaskType.FRM_DETAIL_TASK, RequestContext.get());
            } else {
                DETAIL_THREAD_POOL.execute(detailTask, RequestContext.get());
            }
        }
        // Each task has its own copy, which it closes when it ends.
        if (assistMasterDataSet != null) {
            assistMasterDataSet.close();
        }
        try {
            // The wait ends once every task has run, including tasks that returned early or
            // failed. An interrupt is turned into a KDBizException that carries the interrupt's
            // text.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error(e.getMessage());
            throw new KDBizException(e, new ErrorCode("UNKNOWN_ERR", "%s"), ThrowableHelper.toString(e));
        }

        bizStart = System.currentTimeMillis() - bizStart;
        logger.info("taikId:{},entity:{},明细表对账耗时：{}", taskInfo.getId(), relationParam.getSourceEntity(), bizStart);
        // The tasks fill this set concurrently; it is handed back only after the latch has opened.
        return curRelateVchIds;
    }

    /**
     * One unit of work: query the bills for one rule parameter, read their voucher relations and
     * the cached vouchers, and reconcile them into cached rows and a summary. bizAssistIdMap,
     * vchIdSet and curRelateVchIds are shared with sibling tasks. assistMasterDataSet is this
     * task's own copy and BizDataParam its own parameter.
     */
    class DetailTask implements Runnable {

        private final TaskInfo taskInfo;
        private final Map<String, Set<Long>> bizAssistIdMap;

        private final BizDataParam bizDataParam;

        private final Boolean needJoinAssistGroup;

        private final DataSet assistMasterDataSet;

        private final RelationParam relationParam;

        private final Set<Long> vchIdSet;

        private final ConcurrentHashSet<Long> curRelateVchIds;

        private final CountDownLatch countDownLatch;

        public DetailTask(TaskInfo taskInfo, Map<String, Set<Long>> bizAssistIdMap, BizDataParam bizDataParam,
                          Boolean needJoinAssistGroup, DataSet assistMasterDataSet, RelationParam relationParam,
                          Set<Long> vchIdSet, ConcurrentHashSet<Long> curRelateVchIds, CountDownLatch countDownLatch) {
            this.taskInfo = taskInfo;
            this.bizAssistIdMap = bizAssistIdMap;
            this.bizDataParam = bizDataParam;
            this.needJoinAssistGroup = needJoinAssistGroup;
            this.assistMasterDataSet = assistMasterDataSet;
            this.relationParam = relationParam;
            this.vchIdSet = vchIdSet;
            this.curRelateVchIds = curRelateVchIds;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            try {
                long ruleStart = System.currentTimeMillis();
                // 每处理一个规则就判断下任务是否已结束
                if (TaskDao.isTaskOver(taskInfo)) {
                    return;
                }
                // The task's own BizDataParam gets the shared leaf assist map, the first org of
                // paramModel, the Detail data type, and the detail model's assist index and type
                // before the query.
                List<Map<String, Set<Long>>> list = new ArrayList<>(1);

                list.add(this.bizAssistIdMap);
                bizDataParam.setAssIdSetMapList(list);
                bizDataParam.setAcctOrgID(paramModel.getOrgIds().toArray(new Long[0])[0]);
                bizDataParam.setDataType(DataTypeEnum.Detail);
                bizDataParam.setAssistIndexMap(detailModel.getBizAssistIndexMap());
                bizDataParam.setAssistType(detailModel.getAssistType());
                BizDataService service = new BizDataService(bizDataParam, paramModel);
                service.setCustomParamService(customParamService);
                // With a multi-dimension assist table, the bill query is also filtered by the
                // joined combinations in this task's copy.
                if (needJoinAssistGroup) {
                    service.registerFilterByAssistGroup(assistMasterDataSet);
                }
                service.execute();

                // The bill-id bit set is read before hasResult is checked. With no result the task
                // returns and adds no rows or summary.
                LongBitSet billIdBitSet = service.getDataResult().getBillIdBitSet();

                DataSet bizDataSet = service.getBizDataSet();

                if (!service.hasResult()) {
                    return;
                }
                if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
                    return;
                }
                DataSet allVchDataSet = null;
                // Vouchers come only from the cached data set named by param. With no cache id,
                // voucher and relation data stay null, and handleRelationMulTo1 reports every bill
                // as a hand bill.
                if (param.getVchCacheDataSetId() != null) {
                    CachedDataSet cacheDataSet = Algo.getCacheDataSet(param.getVchCacheDataSetId());
                    allVchDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
                }

                Map<Long, Set<Long>> vchAccountMap = new HashMap<>(64);
                Map<Long, Set<Long>> bill2nVchMap = new HashMap<>(64);
                // 拿凭证数据
                DataSet vchDataSet = null;
                DataSet relationDataSet = null;

                // 没有凭证缓存数据时不查询关联关系
                if (allVchDataSet != null) {
                    // 获取本次所有凭证分录，分析单据与凭证的关联关系
                    DynamicObject pluginCfg = RptBizAppConfigServiceHelper.getBizAppConfigForDap(planModel.getAppId());
                    // With a DAP plug-in config, relations are first requested from
                    // RptBizDataQueryService for the bill ids. A null answer falls back to
                    // RelationServiceAdaptor with vchIdSet. Without that config,
                    // RelationServiceAdaptor is used with no voucher restriction.
                    if (pluginCfg != null) {
                        // This local lookup reloads the GL reference config instead of reading the
                        // field of the same name that prepare set.
                        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
                        RptBizDataQueryService dapQueryService = new RptBizDataQueryService(pluginCfg, bizAppRefGlConfig);
                        relationDataSet = dapQueryService.queryRelation(
                                relationParam,
                                null,
                                MapUtil.bitSetMap2Set(billIdBitSet)
                        );

                        if (relationDataSet == null) {
                            relationDataSet = RelationServiceAdaptor.getRelation(relationParam, frmLogger,
                                    billIdBitSet, vchIdSet);
                        }
                        // Only relations obtained under a DAP plug-in config pass through the text
                        // voucher id mapping.
                        if (isVchIdStr) {
                            relationDataSet = relationDataSet
                                    .map(handleStrVchId());
                        }
                    } else {
                        relationDataSet = RelationServiceAdaptor.getRelation(relationParam, frmLogger, billIdBitSet,
                                Collections.emptySet());
                    }
                    // The side follows the rule's source type: Debit keeps voucher entries with
                    // non-zero debit, and any other type keeps non-zero credit.
                    String dcFilter = "";
                    BizDataTypeEnum dcType = bizDataParam.getSourceConfig().getType();
                    if (BizDataTypeEnum.Debit == dcType) {
                        dcFilter = "debit != 0";
                    } else {
                        dcFilter = "credit != 0";
                    }
                    vchDataSet = allVchDataSet.copy().filter(dcFilter);
                    // 先为每张凭证找到所有的科目
                    for (Row row : vchDataSet.copy()) {
                        vchAccountMap.computeIfAbsent(row.getLong("id"), vchId -> new HashSet<>(10)).add(row.getLong("account"));
                    }
                    // Summing by id, rptvchid and rptvchno gives one row per voucher. For example,
                    // two entries of voucher 7 with debit 30 and 20 become one row with debit 50.
                    vchDataSet = vchDataSet.groupBy(new String[]{"id", "rptvchid", "rptvchno"}).sum("debit").sum("credit").finish();
                    // 存储对应1个单据对多个凭证的关系
                    bill2nVchMap = getOne2MulRelation(relationDataSet.copy());
                }
                if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
                    return;
                }

                // Writes this parameter's rows and summary to the cache and adds matched voucher
                // ids to the shared set.
                handleRelationMulTo1(bizDataSet, relationDataSet, vchDataSet, curRelateVchIds, vchAccountMap, bill2nVchMap);
                ruleStart = System.currentTimeMillis() - ruleStart;
                logger.info("taikId:{},entity:{},ruleentryid:{},明细表对账耗时：{}", taskInfo.getId(), relationParam.getSourceEntity(),
                        bizDataParam.getSourceConfig().getRuleEntryId(), ruleStart);
            } catch (Throwable e) {
                // Any failure marks the task as an error, with the same message in both message
                // slots. The exception is not rethrown, so sibling tasks keep running and the
                // latch still counts down.
                String errorMsg = ThrowableHelper.toString(e);
                String[] errorInfo = new String[]{errorMsg, errorMsg};
                AppCacheHelper
                        .updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), ReconcilationResultEnum.error,
                                "3", TaskStatusEnum.ERROR, null, errorInfo);
            } finally {
                if (assistMasterDataSet != null) {
                    assistMasterDataSet.close();
                }
                countDownLatch.countDown();
            }
        }
    }


    /**
     * 文本凭证id映射方法
     */
    private MapFunction handleStrVchId() {
        // Rebuilds relation rows in the DAP relation layout. Slot 0 takes entity, slot 2 takes
        // sourcebillid, and slot 1 takes the long id that vchIndexMap holds for the text
        // voucherid; other slots stay null. A text id missing from vchIndexMap gets the next value
        // of a counter that starts at -1 and decreases, so the first two unknown ids become -1 and
        // -2. The counter belongs to the returned function instance.
        RowMeta dapRowMeta = FRMDataSetModel.getDapRelationRowMeta();

        return new MapFunction() {
            private static final long serialVersionUID = 5931480419734199762L;

            long index = -1L;

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[dapRowMeta.getFields().length];
                String vchIdStr = row.getString("voucherid");

                values[0] = row.get("entity");
                values[2] = row.get("sourcebillid");

                if (vchIndexMap.containsKey(vchIdStr)) {
                    values[1] = vchIndexMap.get(vchIdStr);
                } else {
                    values[1] = this.index--;
                }

                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return dapRowMeta;
            }
        };
    }

    private Map<Long, Set<Long>> getOne2MulRelation(DataSet relationDataSet) {
        // Groups relations by bill, concatenates the voucher ids into vchids, and keeps only bills
        // whose list contains a comma, that is, two or more vouchers. For example, bill 5 with
        // vouchers 11 and 12 maps to {11, 12}, while bill 6 with voucher 13 alone is left out.
        // Each piece must parse as a long.
        Map<Long, Set<Long>> bill2nVchMap = new HashMap<>(16);

        relationDataSet = relationDataSet.groupBy(new String[]{"sourcebillid"}).groupConcat("voucherid", "vchids").finish();
        for (Row row : relationDataSet) {
            String vchIds = row.getString("vchids");
            Long billId = row.getLong("sourcebillid");
            if (vchIds.contains(",")) {
                Set<Long> tmpVchIds = new HashSet<>(8);
                for (String vchIdStr : vchIds.split(",")) {
                    tmpVchIds.add(Long.parseLong(vchIdStr));
                }
                bill2nVchMap.put(billId, tmpVchIds);
            }
        }
        return bill2nVchMap;
    }

    private int handleRelation1ToMul(Set<Long> curRelateVchIds, List<Row> onlyBillRows, List<Row> equalRows, List<Row> unEqualRows, Map<Long, Set<Long>> bill2nVchMap, List<Row> oneBillRows, List<Row> mulVchRows, ReconDiffSummeryModel summeryModel, Map<Long, Set<Long>> vchAccountMap, int detailRestCount) {
        // Reconciles each bill linked to several vouchers against the sum of those vouchers, using
        // the rows the merge set aside in oneBillRows and mulVchRows. It returns the remaining
        // budget. The budget comes back unchanged when there is no one-to-many relation or no such
        // bill reached this point.
        if (bill2nVchMap == null || bill2nVchMap.size() == 0) {
            return detailRestCount;
        }
        // A bill linked to n vouchers arrives as n joined rows. Keying by billid keeps one row per
        // bill, the last one seen.
        Map<Long, Row> billMap = new HashMap<>(16);
        for (Row row : oneBillRows) {
            billMap.put(row.getLong("billid"), row);
        }
        if (billMap.size() == 0) {
            return detailRestCount;
        }

        // 准备vchMap
        Map<Long, Row> vchMap = new HashMap<>(16);
        for (Row row : mulVchRows) {
            vchMap.put(row.getLong("id"), row);
        }

        // Relation entries whose bill is not among the set-aside rows are skipped.
        for (Map.Entry<Long, Set<Long>> bill2VchEntry : bill2nVchMap.entrySet()) {
            Long billId = bill2VchEntry.getKey();
            Row bill = billMap.get(billId);
            if (bill == null) {
                continue;
            }
            BigDecimal totalBillAmount = bill.getBigDecimal("billamount");
            BigDecimal totalVchAmount = BigDecimal.ZERO;

            Set<Long> accountIds = new HashSet<>(16);
            List<Row> vchList = new ArrayList<>(16);
            Set<Long> tmpVchIds = bill2VchEntry.getValue();
            Set<Long> tmpRelateVchIds = new HashSet<>(16);
            List<Row> rows = new ArrayList<>(16);
            BigDecimal debit;
            BigDecimal credit;
            BigDecimal vchAmount;
            // Only vouchers present in mulVchRows count toward the total, each adding its debit
            // when non-zero and its credit otherwise. Accounts are collected for every linked
            // voucher id, present or not. For example, one voucher with debit 60 and one with
            // credit 40 total 100, which matches a bill of 100.
            for (Long tmpVchId : tmpVchIds) {
                Row vch = vchMap.get(tmpVchId);
                if (vch != null) {
                    vchList.add(vch);
                    tmpRelateVchIds.add(tmpVchId);
                    debit = FrmRowUtil.getBigDecimal(vch, "debit", BigDecimal.ZERO);
                    credit = FrmRowUtil.getBigDecimal(vch, "credit", BigDecimal.ZERO);
                    vchAmount = BigDecimal.ZERO.compareTo(debit) != 0 ? debit : credit;
                    totalVchAmount = totalVchAmount.add(vchAmount);
                }
                Set<Long> tmpAccountIds = vchAccountMap.get(tmpVchId);
                if (tmpAccountIds != null && tmpAccountIds.size() > 0) {
                    accountIds.addAll(tmpAccountIds);
                }
            }
            // 记录分录行当前需要使用的枚举值
            DetailDataTypeEnum detailDataType = DetailDataTypeEnum.EQUAL;
            if (vchList.size() == 0) {
                // 手工单据
                if (detailRestCount > 0) {
                    // None of the linked vouchers are present, so the bill is reported alone in
                    // one row of the budget.
                    Row onlyBillRow = this.createOnlyBillRow(bill, accountIds);
                    onlyBillRows.add(onlyBillRow);
                    int dc = FrmRowUtil.getIntVal(onlyBillRow, "bizdc", -1);
                    BigDecimal incrAmt = FrmRowUtil.getBigDecimal(onlyBillRow, "billamount", BigDecimal.ZERO);
                    summeryModel.incrAmount(dc, false, true, incrAmt);
                    detailRestCount--;
                }
            } else {
                curRelateVchIds.addAll(tmpRelateVchIds);
                // Equal totals become rows only for exports; otherwise only the summary is
                // incremented and rows stays empty. Unequal totals produce rows while the budget
                // lasts. With the budget spent, create1ToMulRow returns nothing and the bill adds
                // nothing to the summary.
                if (totalBillAmount.compareTo(totalVchAmount) == 0) {
                    if (param.isExport()) {
                        // 导出时，单据金额=凭证金额的数据也添加到详细表中
                        rows = create1ToMulRow(bill, vchList, accountIds, totalVchAmount, detailRestCount);
                        equalRows.addAll(rows);
                        detailDataType = DetailDataTypeEnum.EQUAL;
                        detailRestCount = detailRestCount - rows.size();
                    } else {
                        int dc = FrmRowUtil.getIntVal(bill, "bizdc", -1);
                        summeryModel.incrAmount(dc, true, false, totalBillAmount);
                    }
                } else {
                    // 如果单据金额<>凭证金额，需要把这条数据添加到详细表中
                    rows = create1ToMulRow(bill, vchList, accountIds, totalVchAmount, detailRestCount);
                    unEqualRows.addAll(rows);
                    detailDataType = DetailDataTypeEnum.NOT_EQUAL;
                    detailRestCount = detailRestCount - rows.size();
                }
            }

            int pid;
            BigDecimal bizamt;
            BigDecimal glamt;
            // The parent row already carries the group totals, so counting the children as well
            // would add each amount twice.
            for (Row row : rows) {
                // 只统计主行（pid为0），跳过子行
                pid = FrmRowUtil.getIntVal(row, "pid", -1);
                if (pid != 0) {
                    continue;
                }
                BigDecimal incrAmt;
                // Unequal rows add bizamt with flags false, true and glamt with flags false,
                // false. Equal rows add bizamt with flags true, false.
                if (DetailDataTypeEnum.NOT_EQUAL == detailDataType) {
                    int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
                    bizamt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);
                    summeryModel.incrAmount(dc, false, true, bizamt);
                    glamt = FrmRowUtil.getBigDecimal(row, "glamt", BigDecimal.ZERO);
                    summeryModel.incrAmount(dc, false, false, glamt);
                } else {
                    int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
                    incrAmt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);
                    summeryModel.incrAmount(dc, true, false, incrAmt);
                }
            }

        }
        return detailRestCount;
    }

    /**
     * 获取每次任务最多显示的剩余数量
     * 如果是导出或查看全部，返回int最大值
     *
     * @param taskId 任务Id
     * @return 剩余可显示数量
     */
    private int getDetailRestCount(String taskId) {
        // Non-export views read the remaining budget from the cache under the task id, with
        // DETAIL_LIMIT as the default. Each DetailTask reads it at the start of
        // handleRelationMulTo1 and writes it back at the end, so one budget covers all rule
        // parameters and entities of the task.
        if (param.isExport() || param.isShowAll()) {
            return Integer.MAX_VALUE;
        } else {
            return AppCacheHelper.getDetailRestCount(taskId, DETAIL_LIMIT);
        }
    }

    /**
     * 更新该任务每次最多显示的剩余数量，导出时不更新
     */
    private void updateDetailRestCount(String taskId, int detailRestCount) {
        // Show-all runs that are not exports still write back, so they store the decremented
        // Integer.MAX_VALUE.
        if (param.isExport()) {
            return;
        }
        AppCacheHelper.updateDetailRestCount(taskId, DETAIL_LIMIT, detailRestCount);
    }

    private int dealOnlyHandBill(Iterator<Row> billIterator,
                                  int detailRestCount,
                                  List<Row> onlyBillRows,
                                  ReconDiffSummeryModel summeryModel,
                                  String taskId) {

        // Turns bills into bill-only rows until the iterator ends or the budget reaches zero, then
        // saves the remaining budget to the cache.
        while (billIterator.hasNext() && detailRestCount > 0) {
            Row next = billIterator.next();
            detailRestCount = checkAndCreateOnlyBillRow(next, onlyBillRows, summeryModel, detailRestCount);
        }
        updateDetailRestCount(taskId, detailRestCount);
        return detailRestCount;
    }

    /**
     * 做明细对账，凭证与多个单据做关联信息
     */
    private void handleRelationMulTo1(DataSet billDs, DataSet relationDs, DataSet vchDs, ConcurrentHashSet<Long> curRelateVchIds,
                                      Map<Long, Set<Long>> vchAccountMap, Map<Long, Set<Long>> bill2nVchMap) {
        // Reconciles one rule parameter's bills with the vouchers and caches the rows and a
        // summary. Rows are split into bill-only, equal and unequal lists. Bills and vouchers in
        // one-to-many relations are set aside for handleRelation1ToMul at the end.
        String taskId = String.valueOf(paramModel.getTaskInfo().getId());
        int detailRestCount = getDetailRestCount(taskId);
        ReconDiffSummeryModel summeryModel = new ReconDiffSummeryModel();
        List<Row> onlyBillRows = new ArrayList<>(100);
        // This path does not use relationDs and returns before the one-to-many step.
        if (vchDs == null) {
            // 当vchDs为空的时候，需要做纯手工单据处理
            dealOnlyHandBill(billDs.iterator(), detailRestCount, onlyBillRows, summeryModel, taskId);
            storeIntoCache(detailRowMeta, onlyBillRows, DetailDataTypeEnum.HAND_BILL);
            AppCacheHelper.addList(paramModel.getTaskInfo().getId() + ".detail.summery",
                    SerializationUtils.toJsonString(summeryModel));
            return;
        }
        frmLogger.logDataSet("detail bizDataSet : ", billDs);
        frmLogger.logDataSet("detail relationDataSet : ", relationDs);
        frmLogger.logDataSet("detail vchDataSet : ", vchDs);

        String[] leftFields = billDs.getRowMeta().getFieldNames();

        // 单据左关联关系数据，按凭证id排序后与凭证做归并对账
        DataSet leftDs = billDs.leftJoin(relationDs).on("billid", "sourcebillid")
                .select(leftFields, new String[]{"voucherid vchid"}).finish();
        // Bills without a relation get vchid 0, so after the ascending sort they come before every
        // positive voucher id and become bill-only rows in the merge loop. A bill linked to k
        // vouchers appears in k rows here.
        leftDs = leftDs.updateField("vchid", "case when vchid is null then 0L else vchid end");
        leftDs = leftDs.orderBy(new String[]{"vchid asc"});
        // Both sides must be in ascending voucher-id order, because the merge below advances one
        // cursor at a time.
        vchDs = vchDs.orderBy(new String[]{"id asc"});
        frmLogger.logDataSet("detail leftDs : ", leftDs);
        frmLogger.logDataSet("detail rightDs : ", vchDs);

        List<Row> equalRows = new ArrayList<>(100);
        List<Row> unEqualRows = new ArrayList<>(100);
        List<Row> oneBillRows = new ArrayList<>(100);
        List<Row> mulVchRows = new ArrayList<>(400);

        boolean allHandBill = false;

        // oneBillIds are the bills with two or more vouchers, and mulVchIds is the union of their
        // vouchers. During the merge, rows on either side that belong to these sets are moved into
        // oneBillRows and mulVchRows.
        Set<Long> oneBillIds = bill2nVchMap.keySet();
        Set<Long> mulVchIds = new HashSet<>(16);
        for (Set<Long> vchIdSet : bill2nVchMap.values()) {
            if (vchIdSet != null && vchIdSet.size() > 0) {
                mulVchIds.addAll(vchIdSet);
            }
        }
        Iterator<Row> leftCursor = leftDs.iterator();
        Iterator<Row> rightCursor = vchDs.iterator();
        // With no bill rows at all, nothing is cached, no summary is added and the budget is not
        // written back.
        if (!leftCursor.hasNext()) {
            // 没有单据数据时直接退出
            return;
        }

        // With no voucher rows the merge loop never runs, so all bills are sorted here.
        // One-to-many bills go to oneBillRows and the rest become bill-only rows. Reading stops
        // once the budget is spent, and allHandBill keeps the tail loop below from reading the
        // cursor again.
        if (!rightCursor.hasNext()) {
            allHandBill = true;
            List<Row> singleHandBills = new ArrayList<>(100);
            while (leftCursor.hasNext()) {
                Row next = leftCursor.next();
                if (detailRestCount <= 0) {
                    break;
                }
                if (oneBillIds.contains(next.getLong("billid"))) {
                    // 1对多的也可能是手工单据
                    oneBillRows.add(next);
                } else {
                    // 所有手工单据
                    singleHandBills.add(next);
                }
            }
            if (singleHandBills.size() > 0) {
                detailRestCount = this.dealOnlyHandBill(singleHandBills.iterator(), detailRestCount, onlyBillRows, summeryModel, taskId);
            }
        }

        // leftBuff collects bills that share one voucher id so they can be settled together
        // against that voucher. While loopLeft is false, a buffered bill is waiting for a later
        // voucher and the bill cursor is not read.
        List<Row> leftBuff = new ArrayList<>(10);
        boolean loopLeft = true;
        // 遍历凭证记录
        while (rightCursor.hasNext()) {
            Row curRightRow = rightCursor.next();
            Long curRightVchId = curRightRow.getLong("id");
            if (mulVchIds.contains(curRightVchId)) {
                // 一对多关系中的凭证，留待后续处理
                mulVchRows.add(curRightRow);
                continue;
            }
            Set<Long> accountIds = vchAccountMap.get(curRightVchId);

            if (leftBuff.size() > 0) {
                Row bufLeftRow = leftBuff.get(0);
                // 当前凭证id小于缓存单据关联的凭证id，跳过该凭证
                if (curRightRow.getLong("id").compareTo(bufLeftRow.getLong("vchid")) < 0) {
                    continue;
                }
                // A buffered bill whose voucher id is below the current voucher's had no matching
                // voucher. The buffered bill is reported as bill-only and reading bills resumes;
                // for example, a bill on voucher 7 when voucher 9 comes up.
                if (bufLeftRow.getLong("vchid").compareTo(curRightRow.getLong("id")) < 0) {
                    detailRestCount = checkAndCreateOnlyBillRow(bufLeftRow, onlyBillRows, summeryModel, detailRestCount);
                    leftBuff.clear();
                    // 继续遍历单据
                    loopLeft = true;
                } else {
                    // 缓存单据关联的凭证id与当前凭证id相同
                    if (!leftCursor.hasNext()) {
                        if (bufLeftRow.getLong("vchid").compareTo(curRightVchId) == 0) {
                            // 匹配出多对一
                            BigDecimal totalAmount = BigDecimal.ZERO;
                            for (Row buf : leftBuff) {
                                totalAmount = totalAmount.add(buf.getBigDecimal("billamount"));
                            }
                            // For example, bills of 30 and 70 equal a voucher with debit 100.
                            // Against a voucher with zero debit and credit 90 they differ by 10.
                            if (totalAmount.compareTo(getVchAmountFromRow(curRightRow)) == 0) {
                                if (param.isExport()) {
                                    // 对账相等
                                    detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds, equalRows,
                                            DetailDataTypeEnum.EQUAL, summeryModel, detailRestCount);
                                } else {
                                    int dc = FrmRowUtil.getIntVal(leftBuff.get(0), "bizdc", -1);
                                    summeryModel.incrAmount(dc, true, false, totalAmount);
                                }
                            } else {
                                // 对账不等
                                detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds, unEqualRows,
                                        DetailDataTypeEnum.NOT_EQUAL, summeryModel, detailRestCount);
                            }
                            curRelateVchIds.add(curRightVchId);
                        } else {
                            detailRestCount =
                                    checkAndCreateMulTo1Row(leftBuff, null, BigDecimal.ZERO, accountIds, onlyBillRows,
                                            DetailDataTypeEnum.HAND_BILL, summeryModel, detailRestCount);
                        }
                        leftBuff.clear();
                        // 单据已遍历完，结束凭证遍历
                        break;
                    } else {
                        loopLeft = true;
                    }
                }
            }

            // usedRightRow records that the bill loop used this voucher, either to settle the
            // buffer or to pass it over for a waiting bill. When it is set, the settlement after
            // the loop is skipped.
            boolean usedRightRow = false;
            // 遍历单据记录
            while (loopLeft && leftCursor.hasNext()) {
                Row curLeftRow = leftCursor.next();
                Long curLeftVchId = curLeftRow.getLong("vchid");
                Long curLeftBillId = curLeftRow.getLong("billid");

                if (oneBillIds.contains(curLeftBillId)) {
                    // 一对多关系中的单据，留待后续处理
                    oneBillRows.add(curLeftRow);
                    continue;
                }

                if (curLeftVchId == null || curLeftVchId == 0) {
                    // 无关联凭证的单据
                    detailRestCount = checkAndCreateOnlyBillRow(curLeftRow, onlyBillRows, summeryModel, detailRestCount);
                } else if (curLeftVchId.compareTo(curRightVchId) < 0) {
                    // 单据关联的凭证不在当前凭证数据中
                    detailRestCount = checkAndCreateOnlyBillRow(curLeftRow, onlyBillRows, summeryModel, detailRestCount);
                    if (leftBuff.size() > 0) {
                        // 这个实际上是手工单据
                        detailRestCount = checkAndCreateMulTo1Row(leftBuff, null, BigDecimal.ZERO, null, onlyBillRows,
                                DetailDataTypeEnum.HAND_BILL, summeryModel, detailRestCount);
                        leftBuff.clear();
                    }
                } else if (curLeftVchId.compareTo(curRightVchId) == 0) {
                    // Bills carrying the current voucher id accumulate; the loop keeps reading
                    // until it meets a larger id or the end of the bills.
                    leftBuff.add(curLeftRow);
                } else if (leftBuff.size() == 0 && curLeftVchId.compareTo(curRightVchId) > 0) {
                    // 缓存为空且单据关联的凭证id更大：缓存该单据，处理下一张凭证
                    leftBuff.add(curLeftRow);
                    usedRightRow = true;
                    break;
                } else {
                    // 缓存不为空且单据关联的凭证id更大：缓存单据与当前凭证对账
                    BigDecimal totalAmount = BigDecimal.ZERO;
                    // The buffer's bill total is compared with the voucher amount. The bill with
                    // the larger id then becomes the new buffer, and loopLeft false holds the bill
                    // cursor until a voucher reaches that id.
                    for (Row buf : leftBuff) {
                        totalAmount = totalAmount.add(buf.getBigDecimal("billamount"));
                    }
                    if (totalAmount.compareTo(getVchAmountFromRow(curRightRow)) == 0) {
                        // 导出时，单据金额=凭证金额的数据也添加到详细表中
                        if (param.isExport()) {
                            detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds, equalRows,
                                    DetailDataTypeEnum.EQUAL, summeryModel, detailRestCount);
                        } else {
                            int dc = FrmRowUtil.getIntVal(leftBuff.get(0), "bizdc", -1);
                            summeryModel.incrAmount(dc, true, false, totalAmount);
                        }
                    } else {
                        // 如果单据金额<>凭证金额，需要把这条数据添加到详细表中
                        detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds, unEqualRows,
                                DetailDataTypeEnum.NOT_EQUAL, summeryModel, detailRestCount);
                    }
                    curRelateVchIds.add(curRightVchId);
                    leftBuff.clear();
                    // 缓存当前单据，留给后续凭证
                    leftBuff.add(curLeftRow);
                    loopLeft = false;
                    usedRightRow = true;
                    break;
                }
            }
            // This settlement applies only when the bill loop ended because the cursor ran out,
            // not through a break.
            if (!leftCursor.hasNext() && !usedRightRow && !leftBuff.isEmpty()) {
                // 单据已遍历完，用当前凭证对剩余缓存单据对账
                BigDecimal totalAmount = BigDecimal.ZERO;
                for (Row buf : leftBuff) {
                    totalAmount = totalAmount.add(buf.getBigDecimal("billamount"));
                }
                if (totalAmount.compareTo(getVchAmountFromRow(curRightRow)) == 0) {
                    // 导出时，单据金额=凭证金额的数据也添加到详细表中
                    if (param.isExport()) {
                        detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds, equalRows,
                                DetailDataTypeEnum.EQUAL, summeryModel, detailRestCount);
                    } else {
                        int dc = FrmRowUtil.getIntVal(leftBuff.get(0), "bizdc", -1);
                        summeryModel.incrAmount(dc, true, false, totalAmount);
                    }
                } else {
                    // 如果单据金额<>凭证金额，需要把这条数据添加到详细表中
                    detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds, unEqualRows,
                            DetailDataTypeEnum.NOT_EQUAL, summeryModel, detailRestCount);
                }
                curRelateVchIds.add(curRightVchId);
                leftBuff.clear();
            }
        }
        // Bills still buffered when the vouchers run out had no matching voucher and are reported
        // as hand bills.
        if (!leftBuff.isEmpty()) {
            detailRestCount =
                    checkAndCreateMulTo1Row(leftBuff, null, BigDecimal.ZERO, null, onlyBillRows, DetailDataTypeEnum.HAND_BILL,
                            summeryModel, detailRestCount);
        }
        // For bills left after the last voucher, one-to-many bills are collected before the budget
        // check, so they reach handleRelation1ToMul even when the budget is spent. The others
        // become bill-only rows until the budget runs out.
        if (!allHandBill) {
            while (leftCursor.hasNext()) {
                Row nextBill = leftCursor.next();
                Long curLeftBillId = nextBill.getLong("billid");
                if (oneBillIds.contains(curLeftBillId)) {
                    // 一对多关系中的单据，留待后续处理
                    oneBillRows.add(nextBill);
                    continue;
                }
                if (detailRestCount <= 0) {
                    break;
                }
                // 剩余单据未与凭证配对
                detailRestCount = checkAndCreateOnlyBillRow(nextBill, onlyBillRows, summeryModel, detailRestCount);
            }
        }
        // One-to-many pairs are settled last, with whatever budget the merge left.
        detailRestCount = handleRelation1ToMul(curRelateVchIds, onlyBillRows, equalRows, unEqualRows, bill2nVchMap, oneBillRows, mulVchRows, summeryModel, vchAccountMap, detailRestCount);

        updateDetailRestCount(taskId, detailRestCount);

        // Each list is cached under its own type. storeIntoCache decides what is actually kept;
        // for example, equal rows are kept only for exports.
        storeIntoCache(detailRowMeta, onlyBillRows, DetailDataTypeEnum.HAND_BILL);
        storeIntoCache(detailRowMeta, equalRows, DetailDataTypeEnum.EQUAL);
        storeIntoCache(detailRowMeta, unEqualRows, DetailDataTypeEnum.NOT_EQUAL);

        // Each task appends one JSON summary to the task's detail summary list.
        AppCacheHelper.addList(paramModel.getTaskInfo().getId() + ".detail.summery",
                SerializationUtils.toJsonString(summeryModel));
    }

    private int checkAndCreateMulTo1Row(List<Row> bills, Row vch, BigDecimal totalAmount, Set<Long> accountIds,
                                        List<Row> collector, DetailDataTypeEnum detailDataType,
                                        ReconDiffSummeryModel summeryModel, int detailRestCount) {
        // Builds rows for a group of bills and at most one voucher into collector, updates the
        // summary from the parent or single row, and returns the reduced budget. Bills are trimmed
        // to the budget first, but a parent row comes on top. With 3 left and 5 bills, 3 bills
        // give 1 parent plus 3 children, and the result is -1.
        if (detailRestCount <= 0) {
            return detailRestCount;
        }
        if (bills.size() > detailRestCount) {
            bills = bills.subList(0, detailRestCount);
        }
        List<Row> rows = this.createMulto1Row(bills, vch, totalAmount, accountIds);
        collector.addAll(rows);
        int pid;
        BigDecimal bizamt;
        BigDecimal glamt;
        for (Row row : rows) {
            // 只在主行计一笔，不在子行计
            pid = FrmRowUtil.getIntVal(row, "pid", -1);
            if (pid != 0) {
                continue;
            }
            BigDecimal incrAmt;
            // Hand bills add billamount with flags false, true. Unequal rows add bizamt with
            // false, true and glamt with false, false. Equal rows add bizamt with true, false.
            if (DetailDataTypeEnum.HAND_BILL == detailDataType) {
                int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
                incrAmt = FrmRowUtil.getBigDecimal(row, "billamount", BigDecimal.ZERO);
                summeryModel.incrAmount(dc, false, true, incrAmt);
            } else if (DetailDataTypeEnum.NOT_EQUAL == detailDataType) {
                int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
                bizamt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);
                summeryModel.incrAmount(dc, false, true, bizamt);
                glamt = FrmRowUtil.getBigDecimal(row, "glamt", BigDecimal.ZERO);
                summeryModel.incrAmount(dc, false, false, glamt);
            } else {
                int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
                incrAmt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);
                summeryModel.incrAmount(dc, true, false, incrAmt);
            }
        }
        // Every created row, parent included, costs one unit of budget.
        detailRestCount = detailRestCount - rows.size();
        return detailRestCount;
    }

    private int checkAndCreateOnlyBillRow(Row bill, List<Row> collector, ReconDiffSummeryModel summeryModel, int detailRestCount) {
        // One bill-only row costs one unit. At zero or below, nothing is created and the budget
        // comes back unchanged. Otherwise the bill amount is added to the summary with flags
        // false, true.
        if (detailRestCount <= 0) {
            return detailRestCount;
        }
        Row onlyBillRow = this.createOnlyBillRow(bill, null);
        collector.add(onlyBillRow);
        int dc = FrmRowUtil.getIntVal(onlyBillRow, "bizdc", -1);
        BigDecimal incrAmt = FrmRowUtil.getBigDecimal(onlyBillRow, "billamount", BigDecimal.ZERO);
        summeryModel.incrAmount(dc, false, true, incrAmt);
        detailRestCount--;
        return detailRestCount;
    }

    /**
     * Bill-only row: bill slots come from the bill and voucher slots from the defaults. Slots 19
     * and 21 take the bill amount and slot 20 zero, so a bill of 80 gives 80, 0 and 80. Slot 22 is
     * 0 (no parent), slot 23 a new global id, and slot 24 is 1.
     */
    private Row createOnlyBillRow(Row bill, Set<Long> accountIds) {
        RowMeta relateRowMeta = detailRowMeta;
        Object[] values = new Object[relateRowMeta.getFields().length];
        this.fillBillValues(bill, values);
        this.fillVchValues(null, values, -1, accountIds);
        values[19] = values[14];
        values[20] = BigDecimal.ZERO;
        values[21] = values[14];
        values[22] = 0L;
        values[23] = this.genGlobalLongId();
        values[24] = 1;

        return RowFactory.createRow(relateRowMeta, values);
    }

    /**
     * Voucher-only row: bill slots take the defaults, slot 19 is zero, slot 20 the voucher amount
     * and slot 21 its negative. A voucher with credit 50 gives 0, 50 and -50.
     */
    private Row createOnlyVchRow(Row vch, Set<Long> accountIds) {
        RowMeta relateRowMeta = detailRowMeta;
        Object[] values = new Object[relateRowMeta.getFields().length];
        this.fillBillValues(null, values);
        this.fillVchValues(vch, values, -1, accountIds);
        values[19] = BigDecimal.ZERO;
        values[20] = values[18];
        values[21] = BigDecimal.ZERO.subtract((BigDecimal) values[20]);
        values[22] = 0L;
        values[23] = this.genGlobalLongId();
        values[24] = 1;

        return RowFactory.createRow(relateRowMeta, values);
    }

    /**
     * Slot 21 is the bill amount minus the voucher amount: a bill of 100 against a voucher debit
     * of 90 gives 10, and against 120 gives -20. Slot 17 takes the voucher's own side, because -1
     * is passed as the bill side.
     */
    private Row create1to1Row(Row bill, Row vch, Set<Long> accountIds) {
        RowMeta relateRowMeta = detailRowMeta;
        Object[] values = new Object[relateRowMeta.getFields().length];
        this.fillBillValues(bill, values);
        this.fillVchValues(vch, values, -1, accountIds);
        values[19] = values[14];
        values[20] = values[18];
        values[21] = ((BigDecimal) values[19]).subtract((BigDecimal) values[20]);
        values[22] = 0L;
        values[23] = this.genGlobalLongId();
        values[24] = 1;

        return RowFactory.createRow(relateRowMeta, values);
    }

    /**
     * Rows for several bills against one voucher. No voucher and one bill give a bill-only row.
     * One bill with a voucher gives a single one-to-one row. Several bills give a type 1 parent
     * plus one child per bill, with voucher defaults, zero in slots 19 to 21, and the parent's id
     * in slot 22. Without a voucher the parent also takes the voucher defaults. A null or empty
     * bill list gives an empty result.
     */
    private List<Row> createMulto1Row(List<Row> bills, Row vch, BigDecimal totalBillAmount, Set<Long> accountIds) {
        RowMeta relateRowMeta = detailRowMeta;
        List<Row> resultRows = new ArrayList<>(bills == null ? 1 : bills.size());
        if (bills == null && vch == null) {
            return Collections.emptyList();
        }
        if (vch == null && bills.size() == 1) {
            for (Row bill : bills) {
                resultRows.add(this.createOnlyBillRow(bill, accountIds));
            }
        } else if (bills == null || bills.size() == 0) {
            return resultRows;
        } else {
            if (bills.size() == 1) {
                // 只有一张单据时按一对一生成
                resultRows.add(create1to1Row(bills.get(0), vch, accountIds));
            } else {
                long pid = genGlobalLongId();
                Object[] virtualRow = this.createVirtualRow(1, bills.size(), pid, bills.get(0), vch, totalBillAmount, accountIds);
                resultRows.add(RowFactory.createRow(relateRowMeta, virtualRow));

                for (Row bill : bills) {
                    Object[] values = new Object[relateRowMeta.getFields().length];
                    this.fillBillValues(bill, values);
                    fillVchValues(null, values, FrmRowUtil.getIntVal(bill, "bizdc", -1), accountIds);
                    values[19] = BigDecimal.ZERO;
                    values[20] = BigDecimal.ZERO;
                    values[21] = BigDecimal.ZERO;
                    values[22] = pid;
                    values[23] = this.genGlobalLongId();
                    values[24] = 1;

                    resultRows.add(RowFactory.createRow(relateRowMeta, values));
                }
            }
        }
        return resultRows;
    }

    /**
     * Rows for one bill against several vouchers. A single voucher gives one one-to-one row, but
     * only when more than one unit of budget is left. Otherwise a type 2 parent comes first,
     * followed by one child per voucher, trimmed to the budget. Each child holds its voucher's
     * amount in slots 18 and 20 and the bill's side in slot 17. With budget 2 and 3 vouchers the
     * result is the parent plus 2 children.
     */
    private List<Row> create1ToMulRow(Row bill, List<Row> vchList, Set<Long> accountIds, BigDecimal totalVchAmount,
                                      int detailRestCount) {
        if (bill == null || CollectionUtils.isEmpty(vchList)) {
            return Collections.emptyList();
        }
        if (detailRestCount <= 0) {
            return Collections.emptyList();
        }
        RowMeta relateRowMeta = detailRowMeta;
        List<Row> resultRows = new ArrayList<>(vchList.size());
        if (vchList.size() == 1 && detailRestCount > 1) {
            resultRows.add(create1to1Row(bill, vchList.get(0), accountIds));
            return resultRows;
        }
        long pid = genGlobalLongId();
        Object[] virtualRow = this.createVirtualRow(2, vchList.size(), pid, bill, vchList.get(0), totalVchAmount, accountIds);
        resultRows.add(RowFactory.createRow(relateRowMeta, virtualRow));
        if (vchList.size() > detailRestCount) {
            vchList = vchList.subList(0, detailRestCount);
        }
        for (Row vch : vchList) {
            Object[] values = new Object[relateRowMeta.getFields().length];

            this.fillBillValues(null, values);
            this.fillVchValues(vch, values, FrmRowUtil.getIntVal(bill, "bizdc", -1), accountIds);
            values[19] = BigDecimal.ZERO;
            values[20] = values[18];
            values[21] = BigDecimal.ZERO;
            values[22] = pid;
            values[23] = this.genGlobalLongId();
            values[24] = 1;

            resultRows.add(RowFactory.createRow(relateRowMeta, values));
        }

        return resultRows;
    }

    private Object[] createVirtualRow(int type, int sumSize, long rowId, Row bill, Row vch, BigDecimal totalAmount,
                                      Set<Long> accountIds) {
        // Parent row carrying a group's totals. Type 1 (many bills, one voucher) takes the first
        // bill with its assist, id and number slots zeroed, puts the bill total in slots 14 and
        // 19, and the voucher amount in slot 20. Type 2 (one bill, many vouchers) keeps the bill,
        // takes the first voucher with slots 16 and 18 zeroed, and sets slot 19 to the bill amount
        // and slot 20 to the voucher total. Slot 23 is the id the children point to and slot 24 is
        // sumSize. Bills of 30 and 70 against 90 give 100, 90 and 10.
        RowMeta relateRowMeta = detailRowMeta;

        Object[] virtualRow = new Object[relateRowMeta.getFields().length];

        if (type == 1) {
            this.fillBillValues(bill, virtualRow, true);
            virtualRow[13] = bill.get("bizdc");
            virtualRow[14] = totalAmount;
            this.fillVchValues(vch, virtualRow, -1, accountIds);
            virtualRow[19] = totalAmount;
            virtualRow[20] = virtualRow[18];
        } else {
            fillBillValues(bill, virtualRow);
            fillVchValues(vch, virtualRow, -1, true, accountIds);
            virtualRow[18] = BigDecimal.ZERO;
            virtualRow[19] = virtualRow[14];
            virtualRow[20] = totalAmount;
        }

        virtualRow[21] = ((BigDecimal) virtualRow[19]).subtract((BigDecimal) virtualRow[20]);
        virtualRow[22] = 0;
        virtualRow[23] = rowId;
        virtualRow[24] = sumSize;
        return virtualRow;
    }

    private void fillVchValues(Row vch, Object[] values, int billDc, Set<Long> accountIds) {
        // A null voucher copies the defaults into slots 15 to 18 and leaves slots 25 and 26 unset.
        // billDc and accountIds are used only when a voucher is given.
        if (vch == null) {
            System.arraycopy(noVchArray, 0, values, 15, 4);
            return;
        }

        this.fillVchValues(vch, values, billDc, false, accountIds);
    }

    private void fillVchValues(Row vch, Object[] values, int billDc, boolean virtualRow, Set<Long> accountIds) {
        // Debit is used when non-zero, otherwise credit, and that amount goes to slot 18, so debit
        // 0 and credit 40 give 40 on the credit side. Slot 15 gets an account only when exactly
        // one is known, otherwise 0L. Slot 17 takes billDc unless it is -1. vch's fields are read
        // directly, so it must not be null here.
        BigDecimal debit = FrmRowUtil.getBigDecimal(vch, "debit", BigDecimal.ZERO);
        BigDecimal glAmount = BigDecimal.ZERO;
        int vchDc = -1;
        if (BigDecimal.ZERO.compareTo(debit) != 0) {
            glAmount = debit;
            vchDc = DetailDcEnum.DEBIT.getValue();
        } else {
            glAmount = FrmRowUtil.getBigDecimal(vch, "credit", BigDecimal.ZERO);
            vchDc = DetailDcEnum.CREDIT.getValue();
        }
        values[15] = accountIds != null && accountIds.size() == 1 ? accountIds.toArray(new Long[0])[0] : 0L;
        if (!virtualRow) {
            values[16] = vch.getString("id");
        } else {
            values[16] = 0L;
        }
        values[17] = billDc != -1 ? billDc : vchDc;
        values[18] = glAmount;
        // 写入报表凭证id和凭证号
        values[25] = vch.getString("rptvchid");
        values[26] = vch.getString("rptvchno");
    }

    private void fillBillValues(Row bill, Object[] values) {
        // A null bill copies the defaults into slots 0 to 13.
        if (bill == null) {
            System.arraycopy(noBillArray, 0, values, 0, 14);
            return;
        }
        this.fillBillValues(bill, values, false);
    }

    private void fillBillValues(Row bill, Object[] values, boolean virtualRow) {
        // Fills slots 0 to 14 in order: currency, billorg, the eight assist values, billentity,
        // billid, billno, bizdc and the bill amount (zero when absent). For a parent row, the
        // assist and bill id slots are 0L and the bill number is empty.
        values[0] = bill.get("currency");
        values[1] = bill.get("billorg");
        if (!virtualRow) {
            values[2] = bill.get("assist1_app");
            values[3] = bill.get("assist2_app");
            values[4] = bill.get("assist3_app");
            values[5] = bill.get("assist4_app");
            values[6] = bill.get("assist5_app");
            values[7] = bill.get("assist6_app");
            values[8] = bill.get("assist7_app");
            values[9] = bill.get("assist8_app");

            values[11] = bill.get("billid");
            values[12] = bill.get("billno");
        } else {
            values[2] = 0L;
            values[3] = 0L;
            values[4] = 0L;
            values[5] = 0L;
            values[6] = 0L;
            values[7] = 0L;
            values[8] = 0L;
            values[9] = 0L;

            values[11] = 0L;
            values[12] = "";
        }
        values[10] = bill.get("billentity");
        values[13] = bill.get("bizdc");
        BigDecimal billAmount = FrmRowUtil.getBigDecimal(bill, "billamount", BigDecimal.ZERO);
        values[14] = billAmount;
    }


    private BigDecimal getVchAmountFromRow(Row vch) {
        // Voucher amount: debit when non-zero, otherwise credit; a null row counts as zero. A
        // group's bill total is compared with this value.
        if (vch == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal debit = vch.getBigDecimal("debit");
        if (BigDecimal.ZERO.compareTo(debit) == 0) {
            return vch.getBigDecimal("credit");
        } else {
            return debit;
        }
    }

    private void storeIntoCache(RowMeta rowMeta, List<Row> rows,
                                DetailDataTypeEnum detailDataType) {
        // Stores one list as a data set under the key task id plus type value, through
        // ReconServiceHelper.transferToCache. Nothing is stored for an empty list, for show-all
        // views that are not exports, or for equal rows outside exports.
        if (rows == null || rows.size() == 0) {
            return;
        }
        DataSetBuilder builder = Algo.create("AbstractDetailService").createDataSetBuilder(rowMeta);
        for (Row row : rows) {
            builder.append(row);
        }
        if (this.param.isShowAll() && !this.param.isExport()) {
            return;
        } else {
            if (!param.isExport() && DetailDataTypeEnum.EQUAL == detailDataType) {
                // 非导出时不缓存相等数据
                return;
            }
            DataSet dataSet = builder.build();
            String batchNo = paramModel.getTaskInfo().getId() + detailDataType.getValue();
            String cacheTaskId = AppCacheHelper.getCacheTaskId();
            String dataSetCacheId = ReconServiceHelper.transferToCache(dataSet, paramModel.getTaskInfo().getId(),
                    detailModel.getId());
            AppCacheHelper.putTaskCache(batchNo, cacheTaskId, dataSetCacheId);
        }
    }

    protected void getSelectField() {

        // Sets the voucher field list and the entry-side filter from the detail type. DEBIT_DIFF
        // and CREDIT_DIFF fix the side directly, while STATUS follows the plan's amount type.
        // Local-currency mode reads the local amount columns, otherwise the original-currency
        // ones, both aliased as debit and credit. Each side choice also adds an entrydc condition,
        // "1" for debit and "-1" for credit, to comDapFilters. Any other case adds nothing before
        // ,billstatus.
        ReconAmountTypeEnum reconAmountType = planModel.getReconAmountType();
        DetailTypeEnum detailTypeEnum = paramModel.getDetailTypeEnum();

        switch (detailTypeEnum) {
            case DEBIT_DIFF:
                if (paramModel.isLocalCurrency()) {
                    handVchDcFilter = new QFilter("entries.debitlocal", "!=", 0);
                    selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
                } else {
                    selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
                    handVchDcFilter = new QFilter("entries.debitori", "!=", 0);
                }
                comDapFilters.add(new QFilter("entries.entrydc", "=", "1"));
                break;
            case CREDIT_DIFF:
                if (paramModel.isLocalCurrency()) {
                    selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
                    handVchDcFilter = new QFilter("entries.creditlocal", "!=", 0);
                } else {
                    selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
                    handVchDcFilter = new QFilter("entries.creditori", "!=", 0);
                }
                comDapFilters.add(new QFilter("entries.entrydc", "=", "-1"));
                break;
            case STATUS:
                if (paramModel.isLocalCurrency()) {
                    switch (reconAmountType) {
                        case DEBIT:
                            selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
                            handVchDcFilter = new QFilter("entries.debitlocal", "!=", 0);
                            comDapFilters.add(new QFilter("entries.entrydc", "=", "1"));
                            break;
                        case CREDIT:
                            selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
                            handVchDcFilter = new QFilter("entries.creditlocal", "!=", 0);
                            comDapFilters.add(new QFilter("entries.entrydc", "=", "-1"));
                            break;
                        default:
                            selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
                            break;
                    }
                } else {
                    switch (reconAmountType) {

                        case DEBIT:
                            selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
                            handVchDcFilter = new QFilter("entries.debitori", "!=", 0);
                            comDapFilters.add(new QFilter("entries.entrydc", "=", "1"));
                            break;
                        case CREDIT:
                            selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
                            handVchDcFilter = new QFilter("entries.creditori", "!=", 0);
                            comDapFilters.add(new QFilter("entries.entrydc", "=", "-1"));
                            break;
                        default:
                            selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
                            break;
                    }
                }
                break;
            default:
                break;
        }
        selector += ",billstatus";
    }

    protected Map<String, List<BizDataParam>> getCasBizDataParam(Map<String, List<BizDataParam>> group) {
        // Moves every entity accepted by RelationServiceAdaptor.isCAS out of the given group into
        // a new map, removing it from the caller's map through the iterator. Map keys are unique,
        // so each moved entity gets a new list.
        Map<String, List<BizDataParam>> casBizDataParam = new HashMap<>(8);
        Iterator<Map.Entry<String, List<BizDataParam>>> iterator = group.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<BizDataParam>> next = iterator.next();
            if (RelationServiceAdaptor.isCAS(next.getKey())) {
                // 同一业务实体的参数归到一起，并从原分组中移除
                casBizDataParam.computeIfAbsent(next.getKey(), key -> new ArrayList<>())
                        .addAll(next.getValue());
                iterator.remove();
            }
        }
        return casBizDataParam;
    }

    protected void dealOnlyHandVch(String vchCacheDataSetId) {
        // Turns the whole cached voucher set into voucher-only rows until the budget is spent. The
        // rows are stored as HAND_VCH, a voucher-side summary is appended, and the remaining
        // budget is written back.
        if (vchCacheDataSetId == null) {
            return;
        }
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(param.getVchCacheDataSetId());
        DataSet allVchDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
        if (allVchDataSet == null) {
            return;
        }
        // 按凭证id和科目汇总借贷金额
        allVchDataSet = allVchDataSet.groupBy(new String[]{"id", "account", "rptvchid", "rptvchno"}).sum("debit").sum("credit").finish();
        Long taskId = paramModel.getTaskInfo().getId();
        int detailRestCount = getDetailRestCount(String.valueOf(taskId));
        ReconDiffSummeryModel reconDiffSummeryModel = new ReconDiffSummeryModel();
        List<Row> handVchList = new ArrayList<>(16);
        for (Row vch : allVchDataSet) {
            // Each voucher and account pair becomes one voucher-only row until the budget reaches
            // 0 or below.
            if (detailRestCount <= 0) {
                break;
            }

            Set<Long> accountIds = new HashSet<>(1);
            accountIds.add(vch.getLong("account"));
            Row onlyVchRow = this.createOnlyVchRow(vch, accountIds);
            handVchList.add(onlyVchRow);
            detailRestCount--;

            // The summary reads vchdc and glamount from the new row and adds them with flags
            // false, false, like other voucher-side amounts.
            int dc = FrmRowUtil.getIntVal(onlyVchRow, "vchdc", -1);
            BigDecimal incrAmt = FrmRowUtil.getBigDecimal(onlyVchRow, "glamount", BigDecimal.ZERO);
            reconDiffSummeryModel.incrAmount(dc, false, false, incrAmt);
        }
        storeIntoCache(detailRowMeta, handVchList, DetailDataTypeEnum.HAND_VCH);
        AppCacheHelper.addList(taskId + ".detail.summery", SerializationUtils.toJsonString(reconDiffSummeryModel));
        updateDetailRestCount(String.valueOf(taskId), detailRestCount);
    }

    protected void relation(String taskId, Long planDetailId) {
        // Rereads this task's HAND_VCH and HAND_BILL rows and asks ReconDetailRelationRepair for
        // ids to drop. Both caches are then rewritten without rows whose billid or vchid is among
        // those ids.
        List<Row> handVch = DetailDataFormat.getRowByType(taskId, DetailDataTypeEnum.HAND_VCH);
        List<Row> handBill = DetailDataFormat.getRowByType(taskId, DetailDataTypeEnum.HAND_BILL);
        Set<Long> ignoreIdSet = getIgnoreId(handVch, handBill);
        ignoreRow(taskId, handVch, ignoreIdSet, DetailDataTypeEnum.HAND_VCH, planDetailId);
        ignoreRow(taskId, handBill, ignoreIdSet, DetailDataTypeEnum.HAND_BILL, planDetailId);
    }

    private Set<Long> getIgnoreId(List<Row> handVch, List<Row> handBill) {
        // With neither kind of row there is nothing to repair, and an empty set is returned
        // without calling the repair.
        List<Row> diffList = new ArrayList<>(1000);
        if (handVch.size() > 0) {
            diffList.addAll(handVch);
        }
        if (handBill.size() > 0) {
            diffList.addAll(handBill);
        }
        Set<Long> ignoreIdSet = new HashSet<>(diffList.size());
        if (diffList.size() == 0) {
            return ignoreIdSet;
        }

        ignoreIdSet = ReconDetailRelationRepair.execute(diffList);
        return ignoreIdSet;
    }

    private void ignoreRow(String taskId, List<Row> cacheRows, Set<Long> ignoreIdSet,
                           DetailDataTypeEnum detailDataType, Long planDetailId) {
        // Does nothing when there are no rows or no ids. Otherwise the old entries under task id
        // plus type value are removed first and the remaining rows are stored as one new data set,
        // so a list that became empty is still stored as an empty set.
        if (cacheRows.size() == 0 || ignoreIdSet.size() == 0) {
            return;
        }
        cacheRows.removeIf(it -> ignoreIdSet.contains(it.getLong("billid"))
                || ignoreIdSet.contains(it.getLong("vchid")));
        AppCacheHelper.removeAll(taskId + detailDataType.getValue());
        DataSetBuilder builder =
                Algo.create("updateDetailCache" + detailDataType.getValue()).createDataSetBuilder(detailRowMeta);
        for (Row row : cacheRows) {
            builder.append(row);
        }
        DataSet dataSet = builder.build();
        String batchNo = taskId + detailDataType.getValue();
        String cacheTaskId = AppCacheHelper.getCacheTaskId();
        String dataSetCacheId = ReconServiceHelper.transferToCache(dataSet, Long.parseLong(taskId), planDetailId);
        AppCacheHelper.putTaskCache(batchNo, cacheTaskId, dataSetCacheId);
    }

    private long genGlobalLongId() {
        // These ids identify rows and link each child's slot 22 to its parent's slot 23.
        return DB.genGlobalLongId();
    }

    /**
     * 过滤数据集，去掉字段内容与位图匹配的行
     */
    private DataSet filterDataSet(DataSet dataSet, final String field, final LongBitSet longBitSet) {
        // Keeps rows whose field value is not set in the bit set. A null data set gives null, and
        // an empty bit set returns the input unfiltered. The field's value is unboxed for the
        // bit-set lookup, so it must not be null.
        if (dataSet == null) {
            return null;
        }
        if (longBitSet.cardinality() == 0) {
            return dataSet;
        }

        dataSet = dataSet.filter(new FilterFunction() {

            @Override
            public boolean test(Row row) {
                Long value = row.getLong(field);
                return !longBitSet.get(value);
            }
        });
        return dataSet;
    }
}
