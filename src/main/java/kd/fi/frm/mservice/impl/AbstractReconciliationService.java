/*
 * Runs one reconciliation task for a single business app and org. execute calls prepare, which
 * resolves the app number, the accounting book currency and period, the account-book scope, the
 * reconciliation plan and the data-fetch rule, and then either returns true or records a stop code
 * and status on the TaskInfo and returns false. On true, innerExecute builds the task's detail
 * rows, caches the task and hands each plan detail to executeDetail, which runs one Callable per
 * detail on a fixed pool or the platform thread service and waits on each future with a timeout.
 * paramModel, planModel, dataRule and enablePlatformThreadPool are instance state written by
 * prepare and read by the later steps, so prepare must finish before innerExecute runs. The two
 * pools, the timeout and appMap are static and shared by every instance.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.SystemParamHelper;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.ReconTabServiceExecutor;
import kd.fi.frm.mservice.bizdata.CommonFilterAnalyseUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * @Description 对账服务 主线程
 */
public class AbstractReconciliationService implements IReconciliationService, ReconciliationFormConstant {
    private static final Log logger = LogFactory.getLog(AbstractReconciliationService.class);
    /**
     * MAX_POOL_SIZE is parsed once when the class loads and sizes both fixed pools. With no
     * property set, each pool has 4 threads. A non-numeric property value makes class
     * initialisation fail.
     */
    // 线程池大小
    private static final Integer MAX_POOL_SIZE = Integer.parseInt(
            System.getProperty("prop.fi.ai.recon.bizdata.maxpoolsize", "4"));
    // 子线程池名称
    private static final String SUB_THREAD_GROUP_NAME = "fi-ai-reconciliation-subbiz";
    private static final String SUB_THREAD_GROUP_ONLYSTATUS_NAME = "fi-ai-reconciliation-subbiz-onlystatus";
    /**
     * Timeout in seconds that executeDetail passes to each Future.get. It is static, so each
     * construction through the two-argument constructor resets it for every instance in the JVM.
     */
    private static Integer MAX_THREDTOMEOUT = 7200;// 两个小时

    public static Integer getMAX_THREDTOMEOUT() {
        return MAX_THREDTOMEOUT;
    }

    public static void setMAX_THREDTOMEOUT(Integer mAX_THREDTOMEOUT) {
        MAX_THREDTOMEOUT = mAX_THREDTOMEOUT;
    }

    /**
     * 子业务数据对账线程池
     */
    public static final ThreadPool SUB_BIZ_THREAD_POOL = ThreadPools.newFixedThreadPool(SUB_THREAD_GROUP_NAME,
            MAX_POOL_SIZE);
    /**
     * 子业务数据对账线程池（只更新任务状态）
     */
    public static final ThreadPool SUB_BIZ_ONLYSTATUS_THREAD_POOL = ThreadPools
            .newFixedThreadPool(SUB_THREAD_GROUP_ONLYSTATUS_NAME, MAX_POOL_SIZE);
    /**
     * Stored by the two-argument constructor.
     */
    private int type = 0;
    /**
     * This app id to number cache is static and shared by all instances and threads, so it is
     * synchronized. Nothing clears it.
     */
    private static final Map<String, String> appMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Input and output carrier for the whole run: prepare writes the period, currency, org ids and
     * data-type flags into it, and the worker tasks read the shared TaskInfo and logger from it.
     * The no-argument constructor leaves it null, so it must be set before execute is called.
     */
    protected ReconciliationParamModel paramModel = null;
    /**
     * planModel and dataRule stay null when prepare stops before loading them, which is why
     * execute checks planModel and substitutes 0 for a missing dataRule before linking the plan to
     * the task.
     */
    protected BizReconPlanModel planModel = null;
    protected DynamicObject dataRule = null;
    private FrmLogger frmLogger;
    /**
     * Read from a system parameter at the end of a successful prepare; it selects ThreadService or
     * SUB_BIZ_THREAD_POOL in executeDetail and is also passed on to each tab service.
     */
    protected boolean enablePlatformThreadPool;

    /**
     * Leaves paramModel, planModel and dataRule null and does not touch the shared timeout.
     */
    public AbstractReconciliationService() {

    }

    /**
     * Calls setAnalyzeMode only when the model already reports analyze mode. It also registers the
     * model's FrmLogger in the logger cache before any work starts.
     */
    public AbstractReconciliationService(int type, ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
        // 初始化分析模式
        if (paramModel.isAnalyzeMode()) {
            paramModel.setAnalyzeMode();
        }
        this.frmLogger = paramModel.getFrmLogger();
        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
        this.type = type;
        // The configured timeout can only raise the two-hour floor. With the property at 3600 the
        // result is max(7200, 3600) = 7200; with 10800 it is 10800. A non-numeric property value
        // makes this constructor throw NumberFormatException.
        setMAX_THREDTOMEOUT(Math.max(7200,
                Integer.parseInt(System.getProperty("prop.fi.ai.thread.timeoutsecs",
                        Integer.toString(7200)))));
    }

    @Override
    public void execute() {
        boolean prepared = true;
        try {
            // Any exception from prepare is wrapped in a KDException with the PREPARE METHOD code.
            // This includes the KDBizException that prepare throws for a common filter missing its
            // currency field.
            prepared = prepare();
        } catch (Exception e) {
            ErrorCode errCode = new ErrorCode("PREPARE METHOD",
                    ResManager.loadKDString("业务对账准备工作出错", "AbstractReconciliationService_2", "fi-frm-mservice",
                            new Object[0]));
            throw new KDException(e, errCode);
        }
        if (prepared) {
            innerExecute();
            // 分析模式生成日志
            try {
                // Runs after every successful prepare, not only in analysis mode. The logs are
                // stored under "frmLogger" plus the task id, and a failure here is only logged, so
                // it does not change the task result.
                IAppCache cache = AppCache.get("frm");
                String frmLoggerCacheKey = "frmLogger" + paramModel.getTaskInfo().getId();
                cache.put(frmLoggerCacheKey, paramModel.getFrmLogger().getLogs());
            } catch (Exception e) {
                logger.error("分析模式日志生成失败", e);
            }
        } else {
            // Here prepare has already set the stop code, status and errors, so this branch only
            // marks the task FINISHED, republishes it to the batch cache and closes it in the
            // database with that code.
            TaskInfo taskInfo = paramModel.getTaskInfo();
            taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                    SerializationUtils.serializeToBase64(taskInfo));
            // planModel is null when prepare stopped before or at plan loading (no book, no
            // account book, no plan), so no plan link is written in those cases.
            if (planModel != null) {
                TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(),
                        dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
            }
            TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
        }
    }

    /**
     * 准备工作/校验工作
     *
     */
    protected boolean prepare() throws Exception {
        // Only the first element of the app id set drives this run. An empty set makes this array
        // access throw, which execute then wraps.
        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        // On a cache miss, the numbers for all app ids in the model are loaded in one query. Later
        // tasks for the same ids then skip the query.
        if (appMap.get(appId) == null) {
            QFilter idFilter = new QFilter("id", "in", paramModel.getAppIds());
            DynamicObjectCollection apps = QueryServiceHelper.query(
                    "bos_devportal_bizapp", "id,number", new QFilter[]{idFilter},
                    null);
            for (DynamicObject app : apps) {
                appMap.put(app.getString("id"), app.getString("number"));
            }
        }
        // 业务应用关联的总账配置
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(appId);
        Tracer.addTag("begin.execute", "execute", true);
        TaskInfo taskInfo = paramModel.getTaskInfo();
        Long orgId = taskInfo.getOrgId();
        // API calls take the first org id from the model instead of the task's own org.
        if (paramModel.isApi()) {
            orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
        }
        // 0 marks that the app has no linked general-ledger configuration.
        taskInfo.setGlAppCfgId(bizAppRefGlConfig == null ? 0L : bizAppRefGlConfig.getLong("id"));
        DynamicObject acctBook = null;// 财务信息体
        // 初始化时过滤 启用且完成初始化的账簿
        if (paramModel.isInit()) {// 初始化业务数据 用初始化周期
            QFilter idFilter = new QFilter("org", "=", orgId);
            QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter endInitFilter = new QFilter("isendinit", "=", Boolean.TRUE);// 是否完成初始化
            QFilter bookstypeFilter = new QFilter("bookstype", "=", paramModel.getBookTypeId());// 账簿类型
            String acctorgSelectFields = "startperiod,basecurrency";
            acctBook = QueryServiceHelper.queryOne("gl_accountbook", acctorgSelectFields,
                    new QFilter[]{idFilter, statusFilter, endInitFilter, bookstypeFilter});
            if (acctBook == null) {
                taskInfo.setPercent(100);
                taskInfo.setCode(ReconcilationResultEnum.noInit);
                taskInfo.addError(ReconcilationResultEnum.noInit.getName());
                taskInfo.setStatus("3");
                logger.info("初始化对账任务结束{}，没有找到账簿;返回状态={}", taskInfo.getId(), taskInfo.getCode());
                return false;
            }
            // The condition is true for every non-API call, and for API calls without a period. In
            // those cases the book's start period replaces the period, so only an API call with an
            // explicit period keeps its own.
            if (!paramModel.isApi() || (paramModel.isApi() && paramModel.getPeriodId() == null)) {
                paramModel.setPeriodId(acctBook.getLong("startperiod"));
            }
            paramModel.setCurrency(acctBook.getLong("basecurrency"));
        }
        // acctBook can only be null here outside init mode, because init mode with no book already
        // returned. The query then drops the finished-initialisation filter, and if no book
        // matches, the currency is left as it was.
        if (acctBook == null) {// 未初始化的场景按照账簿取币别
            QFilter idFilter = new QFilter("org", "=", orgId);
            QFilter statusFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter bookstypeFilter = new QFilter("bookstype", "=", paramModel.getBookTypeId());// 账簿类型
            acctBook = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                    new QFilter[]{idFilter, statusFilter, bookstypeFilter});
            if (acctBook != null) {
                paramModel.setCurrency(acctBook.getLong("basecurrency"));
            }
        } else {
            // Init mode only; this repeats the currency already set from the same book.
            paramModel.setCurrency(acctBook.getLong("basecurrency"));
        }
        // The account-book scope is looked up by the app's number from appMap, not by its id.
        RecAccountBookResult accountBookResultFromFrm = RecAccountBookUtil.getAccountBookResultFromFRM(
                appMap.get(appId), orgId, paramModel.getBookTypeId(), paramModel.isApi());
        // When this parameter is on, any stop code in the result is ignored and its business org
        // ids are used as they are.
        boolean ignoreAccountBook = FaBillParamUtils.getBooleanValue(0L,
                "frm_ignore_accountbook");
        if (ignoreAccountBook) {
            paramModel.setBizOrgIds(accountBookResultFromFrm.getBizIds());
            taskInfo.setBizOrgIds(accountBookResultFromFrm.getBizIds());
        } else {
            // A non-null code in the account-book result stops the task with that code and status
            // "3".
            if (accountBookResultFromFrm.getCode() != null) {
                taskInfo.setPercent(100);
                taskInfo.setCode(accountBookResultFromFrm.getCode());
                taskInfo.addError(accountBookResultFromFrm.getCode().getName());
                taskInfo.setStatus("3");
                logger.info("对账任务结束{}，没有找到账簿;返回状态={}", taskInfo.getId(), taskInfo.getCode());
                return false;
            }
            paramModel.setBizOrgIds(accountBookResultFromFrm.getBizIds());
            taskInfo.setBizOrgIds(accountBookResultFromFrm.getBizIds());
        }
        // 1.1 加载对账方案
        Tracer.addTag("build.plan", "orgId:" + orgId + ",appId:" + appId, true);
        logger.info("build.plan:orgId:" + orgId + ",appId:" + appId);
        // The plan is chosen by book type, org, app and the period that was settled above.
        planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, appId, paramModel.getPeriodId(),
                null);
        // API调用且不要求原始结果时视为通过，其余记录错误信息
        if (planModel == null) {
            taskInfo.setPercent(100);
            if (paramModel.isApi() && !paramModel.isOriResult()) {
                taskInfo.setCode(ReconcilationResultEnum.Pass);
                taskInfo.setStatus("1");
            } else {
                taskInfo.setCode(ReconcilationResultEnum.noExecPlan);
                taskInfo.addError(ReconcilationResultEnum.noExecPlan.getName());
                taskInfo.setStatus("3");
            }
            logger.info("对账任务{}，没有找到对账方案方案;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }
        taskInfo.setPlanId(planModel.getId());
        taskInfo.setReconAmountType(planModel.getReconAmountType().getValue());
        taskInfo.setBalanceBasis(planModel.getBalanceBasis().getValue());
        // An API call outside init mode stops when the plan's close parameter is off. It gets
        // status "4" and code closeParamOff, but no error entry and no percent update.
        if (paramModel.isApi() && !paramModel.isInit() && !planModel.isCloseParam()) {
            taskInfo.setCode(ReconcilationResultEnum.closeParamOff);
            taskInfo.setStatus("4");
            logger.info("API对账任务结束{}，未开启对平结账，;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }
        // Analyze mode keeps at most one detail: the first whose id equals planDetailId. The
        // plan's own list is cleared and refilled in place. If no id matches, the list ends up
        // empty, and prepare later returns false with Pass.
        if (paramModel.isAnalyzeMode()) {
            List<BizReconPlanDetailModel> details = planModel.getDetail();
            List<BizReconPlanDetailModel> details_new = new ArrayList<>();
            for (BizReconPlanDetailModel detail : details) {
                if (detail.getId().equals(paramModel.getPlanDetailId())) {
                    details_new.add(detail);
                    break;
                }
            }
            details.clear();
            details.addAll(details_new);
        }
        // 1.2 加载取数规则
        Tracer.addTag("build.rule", "orgId:" + orgId + ",appId:" + appId, true);
        logger.info("build.rule:orgId:" + orgId + ",appId:" + appId);
        // The rule is loaded from the plan's rule id and its amount type. A null rule stops the
        // task with noExecRule.
        dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
        // 取数规则为空时记录错误信息
        if (dataRule == null) {
            taskInfo.setPercent(100);
            taskInfo.setCode(ReconcilationResultEnum.noExecRule);
            taskInfo.addError(ReconcilationResultEnum.noExecRule.getName());
            taskInfo.setStatus("3");
            logger.info("对账任务结束{}，取数规则为空;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }
        // 区分核算项目中币别字段
        Map<Object, DynamicObject> commonFilterMap = ReconciliationParmUtil.getAllCommonFilter();
        DynamicObjectCollection dataRuleEntryEntity = dataRule.getDynamicObjectCollection("entryentity");
        String error = "";
        String bizObjName = "";
        String dataType = "";
        Long ruleEntryId = 0L;
        // Starts true and turns false as soon as any common filter maps a base-data field to
        // bd_currency. It is never reset to true inside the loop.
        boolean localCurrency = Boolean.TRUE;// 扫描取数规则，外币核算维度字段，例如：运算公式、通用过滤，对账任务使用本币对账
        List<String> noCurrencyFieldCommonFilter = new ArrayList<>(dataRuleEntryEntity.size());// 维度分录未配币别
        // The first entry with an empty amount formula ends the scan through break. Its message is
        // kept in error and only acted on after the loop, so later entries are not checked.
        for (DynamicObject ruleEntry : dataRuleEntryEntity) {// 验证公式是否正确
            ruleEntryId = ruleEntry.getLong("id");
            bizObjName = ruleEntry.getDynamicObject("bizobj").getString("name");
            dataType = BizDataTypeEnum.getEnum(ruleEntry.getInt("datatype")).getName();
            if (StringUtils.isEmpty(ruleEntry.getString("amount_tag"))) {
                error = String.format(
                        ResManager.loadKDString(
                                "业务对象为[%1$s]，取值类型为[%2$s]，分录id为[%3$s]的取数规则的金额取值公式不正确，请重新填写",
                                "AbstractReconciliationService_1", "fi-frm-mservice", new Object[0]),
                        bizObjName, dataType, ruleEntryId);
                break;
            }
            // 如果通用过滤有币别维度，则不按本币对账
            Long commonFilterId = ruleEntry.getLong("commonfilter.id");
            DynamicObject commonFilterInfo = commonFilterMap.get(commonFilterId);
            DynamicObjectCollection propEntrys = commonFilterInfo.getDynamicObjectCollection("entryentity");
            // Only filters that have property rows are examined. A filter with an empty
            // entryentity neither sets a currency nor joins the missing-currency list.
            if (propEntrys.size() > 0) {
                DynamicObjectCollection dimProps = commonFilterInfo.getDynamicObjectCollection("fieldmapentry");
                boolean hasCurrencyField = Boolean.FALSE;
                // Every mapped field is scanned, not just until the first match. A filter with no
                // base-data bd_currency field has its number added, so one filter can appear once
                // per rule entry that uses it.
                for (DynamicObject dimObject : dimProps) {
                    String entityId = dimObject.getString("entityid");
                    String bdtype = dimObject.getString("datatype");
                    if (AssistDataType.isBaseDataType(bdtype)) {
                        if ("bd_currency".equalsIgnoreCase(entityId)) {
                            hasCurrencyField = Boolean.TRUE;
                            localCurrency = Boolean.FALSE;
                        }
                    }
                }
                if (!hasCurrencyField) {
                    noCurrencyFieldCommonFilter.add(commonFilterInfo.getString("number"));
                }
            }
            // Checked after every entry, so the exception comes as soon as both conditions hold.
            // For example, entry A's filter F1 maps currency and entry B's filter F2 does not:
            // after B, this throws naming B's object and F2. If B came first, it throws after A,
            // naming A's object but still F2, the first filter collected.
            if (!localCurrency && noCurrencyFieldCommonFilter.size() > 0) {
                String msg = String.format(ResManager.loadKDString("业务对象为[%1$s]的取数规则分录，" +
                        "编码为[%2$s]的通用设置未配置币别", "ReconciliationParmUtil_0", "fi-frm-common", new Object[0]),
                        bizObjName, noCurrencyFieldCommonFilter.get(0));
                throw new KDBizException(
                        new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), msg));
            }
        }
        // The scanned value is stored here but is replaced by true further down. Later steps
        // therefore compare in local currency, and the scan's remaining effect is the exception
        // above.
        paramModel.setLocalCurrency(localCurrency);
        // error is only set by the missing amount-formula check.
        if (StringUtils.isNotEmpty(error)) {
            taskInfo.setPercent(100);
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(error);
            taskInfo.setStatus("3");
            return false;
        }
        // 补充功能字段参数datarulepKey
        initFunctionPk(orgId, commonFilterMap);

        taskInfo.setDataRuleId(dataRule.getLong("id"));
        DynamicObjectCollection cols = dataRule.getDynamicObjectCollection("entryentity");

        // In analyze mode with rule ids given, rows of the loaded rule are removed in place. The
        // data-type flags below are then computed only from the rows that remain.
        if (paramModel.isAnalyzeMode() && !paramModel.getAnalyzeRuleIds().isEmpty()) {
            cols.removeIf(v -> !paramModel.getAnalyzeRuleIds().contains(v.getPkValue()));
        }

        boolean hasInit = Boolean.FALSE;
        boolean hasStart = Boolean.FALSE;
        boolean hasClose = Boolean.FALSE;
        boolean hasDebit = Boolean.FALSE;
        boolean hasCredit = Boolean.FALSE;
        // Each row sets at most one flag. A datatype that matches none of the five values sets
        // nothing.
        for (DynamicObject entry : cols) {
            if (BizDataTypeEnum.Init.getValue() == entry.getInt("datatype")) {
                hasInit = Boolean.TRUE;
            } else if (BizDataTypeEnum.PeriodStart.getValue() == entry.getInt("datatype")) {
                hasStart = Boolean.TRUE;
            } else if (BizDataTypeEnum.Close.getValue() == entry.getInt("datatype")) {
                hasClose = Boolean.TRUE;
            } else if (BizDataTypeEnum.Debit.getValue() == entry.getInt("datatype")) {
                hasDebit = Boolean.TRUE;
            } else if (BizDataTypeEnum.Credit.getValue() == entry.getInt("datatype")) {
                hasCredit = Boolean.TRUE;
            }
        }
        paramModel.setHasInit(hasInit);
        paramModel.setHasStart(hasStart);
        paramModel.setHasClose(hasClose);
        paramModel.setHasDebit(hasDebit);
        paramModel.setHasCredit(hasCredit);
        paramModel.setLocalCurrency(true);// 统一按本币对账

        // A plan with no detail rows counts as passed, with status "1" and percent 100. execute's
        // false branch then links the plan and finishes the task.
        if (planModel.getDetail().size() == 0) {
            taskInfo.setPercent(100);
            taskInfo.setStatus("1");
            taskInfo.setCode(ReconcilationResultEnum.Pass);
            logger.info("对账任务结束{}，方案分录行为空;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }
        // Status "2" and the plan link are written only once every check has passed.
        taskInfo.setStatus("2");
        TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(),
                dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
        // 执行自定义参数处理
        CustomParamUtil.setCustomParam(paramModel, dataRule);
        // 初始化系统参数
        ReconciliationUtil.initSysParam(paramModel, appMap.get(planModel.getAppId()));
        enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(0L,
                "frm_enable_platform_threadpool");
        return true;
    }

    /**
     * Second phase after prepare returned true. It builds the task detail rows, publishes the
     * task, runs the plan details, and marks the task FINISHED, or marks it ERROR for any
     * Throwable, including a timeout from executeDetail.
     */
    private void innerExecute() {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        Long orgId = taskInfo.getOrgId();
        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        try {
            // 2. 准备好执行任务详情
            int bizRuleRows = TaskDao.updateTask(taskInfo.getId(), orgId, planModel, paramModel, dataRule);
            logger.info("任务分录构建完成, 待执行数={}", bizRuleRows);
            taskInfo.setTotalStep(bizRuleRows);
            taskInfo.setExedStep(0);
            taskInfo.setPercent(0);
            taskInfo.setCode(ReconcilationResultEnum.Pass);
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                    SerializationUtils.serializeToBase64(taskInfo));
            // With MQ enabled, the task is only built and cached here. No details run and no
            // FINISHED status is written in this method.
            if (paramModel.isEnableMq()) {
                return;
            }
            // 3. 子业务数据对账（多线程，可控制线程池大小）
            executeDetail(planModel, orgId, appId, dataRule, taskInfo);
            // Reached only after every future has returned within its timeout.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    null, null, TaskStatusEnum.FINISHED, null, null);
        } catch (Throwable e) {
            logger.error("对账报错:应用Id:" + appId + ",错误信息:" + ThrowableHelper.toString(e));
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(e.getMessage(), ThrowableHelper.toString(e));
            taskInfo.setStatus("3");
            taskInfo.setPercent(100);
            /* 更新任务状态 */
            taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
            String errorMsg = ThrowableHelper.toString(e);
            // The full stack text fills both slots of the error array passed to the cache and
            // database update.
            String[] errorInfo = new String[]{errorMsg, errorMsg};
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                    taskInfo.getCode(), "3", TaskStatusEnum.ERROR,
                    null, errorInfo);
        } finally {
            // Always tags the trace and logs the cost of the current span, whether the run passed,
            // failed or returned early for MQ.
            Tracer.addTag("finishExec", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("finishExec:finish:" + Tracer.getCurrentSpan().getCost());
        }
    }

    /**
     * 子业务数据对账（多线程）
     */
    private void executeDetail(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule,
                               TaskInfo taskInfo) {
        // prepare already returns false for an empty detail list, so this only guards direct
        // calls.
        List<BizReconPlanDetailModel> details = planModel.getDetail();
        if (details.size() == 0) {
            return;
        }
        // 生成各科目余额方向
        Map<Long, Integer> dcMap = ReconServiceHelper.getDCMap(details);
        // 多线程与主线程共享
        paramModel.getFrmLogger().setParentThread(Thread.currentThread().getId() + "");
        // One Callable per plan detail. All of them are built before any is submitted, and each
        // captures the shared dcMap, orgId, appId and dataRule.
        List<Callable<Object>> tasks = new ArrayList<>();
        details.forEach(planDetailModel -> tasks.add(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // This local shadows the method parameter, so each worker reads the TaskInfo held
                // by paramModel.
                TaskInfo taskInfo = paramModel.getTaskInfo();
                // Checked when a worker actually starts, so details still queued behind the pool
                // size skip all work once the task has ended.
                if (TaskDao.isTaskOver(taskInfo)) {// 结束（中断或异常）直接跳出
                    return null;
                }
                boolean isAssist = AssistTypeEnum.Assist == planDetailModel.getAssistType();
                boolean isAccountEmpty = planDetailModel.getAccountIds().size() == 0;
                // A non-assist detail with no accounts is skipped without being marked started or
                // finished. An assist detail runs even with an empty account list.
                if (isAccountEmpty && !isAssist) {// 非核算项目取数科目不可为空
                    return null;
                }
                // 为方案分录赋值方向
                ReconServiceHelper.setDc(planDetailModel, dcMap);
                // 方案分录取数开始
                TaskDao.startExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetailModel.getId());
                // With MQ enabled, the worker stops after marking the entry started, before any
                // data is fetched.
                if (paramModel.isEnableMq()) {
                    return null;
                }
                try {
                    // The builder picks the tab service implementation from the detail's assist
                    // type and gives it the shared plan and parameter models.
                    AbstractReconTabService reconTabService = ReconTabServiceExecutor
                            .serviceBuilder(planDetailModel.getAssistType())
                            .planModel(planModel)
                            .paramModel(paramModel)
                            .detailModel(planDetailModel)
                            .build();
                    reconTabService.execute(planModel, orgId, appId, dataRule, taskInfo, enablePlatformThreadPool);
                    // The tab service's result code is stored on the plan entry as it finishes.
                    ReconcilationResultEnum reconCode = reconTabService.getReconCode();
                    // 方案分录取数结束
                    TaskDao.finishExecutePlanEntry(paramModel.getTaskInfo().getId(),
                            planDetailModel.getId(), reconCode);
                } catch (Throwable e) {
                    // A failing detail is marked failed and the whole task is set to ERROR in
                    // cache and database. The exception is swallowed, so this future still
                    // completes normally and the wait loop does not throw for it.
                    logger.error("方案分录取数异常", e);
                    TaskDao.failExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetailModel.getId(),
                            ThrowableHelper.toString(e));
                    AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(),
                            String.valueOf(paramModel.getTaskInfo().getId()), ReconcilationResultEnum.error,
                            null, TaskStatusEnum.ERROR, null,
                            new String[]{e.getMessage(), ThrowableHelper.toString(e)});
                }
                return null;
            }
        }));
        List<Future<Object>> futures;
        // Both submission paths pass the submitting thread's RequestContext to the worker. With
        // the fixed pool, at most MAX_POOL_SIZE details run at once and the rest queue.
        if (enablePlatformThreadPool) {
            futures = tasks.stream()
                    .map(f -> ThreadService.submit(f, TaskType.FRM_PLAN_ENTRY_TASK, RequestContext.get()))
                    .collect(Collectors.toList());
        } else {
            futures = tasks.stream().map(f -> SUB_BIZ_THREAD_POOL.submit(f, RequestContext.get()))
                    .collect(Collectors.toList());
        }
        // Futures are awaited in submission order, and each get has its own full timeout. With
        // three details and a 7200 s timeout, the loop can therefore wait up to 21600 s in total.
        for (Future<Object> future : futures) {
            try {
                future.get(getMAX_THREDTOMEOUT(), TimeUnit.SECONDS); // 阻塞超时将会抛出异常
            } catch (Throwable e) {
                // The first timeout, interrupt or execution failure ends the loop with a
                // KDException. This loop does not cancel the remaining futures, and innerExecute's
                // catch records the error.
                throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION",
                        String.format(
                                ResManager.loadKDString("线程异常中断: %s", "ReconService4Assist_6",
                                        "fi-ai-mservice", new Object[0]),
                                e.getMessage())));
            }
        }
    }

    /**
     * Runs only when the org has a periodcombo system parameter. It collects the amount type ids
     * from all plan details and keeps the enabled rule rows whose amttype id is in that set; only
     * those rows, with the filter map and period setting, go to handleRuleFunction. For example,
     * details with types {10, 20} and rows typed 10 (enabled), 20 (disabled) and 30 pass only the
     * type-10 row.
     */
    protected void initFunctionPk(Long orgId, Map<Object, DynamicObject> commonFilterMap) {
        String periodConfig = SystemParamHelper.getStringSysParam("periodcombo", orgId, null);
        if (periodConfig != null) {
            List<BizReconPlanDetailModel> details = planModel.getDetail();
            Set<Long> amountTypeSet = new HashSet<>(16);
            for (BizReconPlanDetailModel detail : details) {
                List<Long> amountTypeList = detail.getAmountTypeList();
                if (CollectionUtils.isNotEmpty(amountTypeList)) {
                    amountTypeSet.addAll(amountTypeList);
                }
            }
            // Reads dataRule, so it relies on prepare having loaded the rule before this call.
            DynamicObjectCollection entryEntity = dataRule.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (DynamicObject row : entryEntity) {
                if (amountTypeSet.contains(row.getDynamicObject("amttype").getLong("id"))
                        && !row.getBoolean("disable")) {
                    collection.add(row);
                }
            }
            CommonFilterAnalyseUtil.handleRuleFunction(paramModel, collection, commonFilterMap, periodConfig);
        }
    }
}
