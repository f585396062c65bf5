/*
 * Mutable, serializable parameter object for one reconciliation task, carried between threads and
 * as JSON in messages. It holds the scope (applications, organizations, book type, period,
 * currency, accounts), the data kind, on/off flags, analysis and preview switches, assist filters
 * and display-name maps. The logger is transient and excluded from JSON, so each process builds
 * its own lazily, starting disabled.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 一次对账任务的执行参数，随任务在线程、MQ 消息（JSON）间传递
 */
public class ReconciliationParamModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All flags are primitives, so a fresh or JSON-read model that lacks them has each switch off.
     */
    private boolean api;
    private boolean init;
    private boolean enableMq;
    private boolean oriResult;
    private boolean analyzeMode;
    private boolean previewMode;
    private boolean enableAlgox;
    private TaskInfo taskInfo;
    /** 业务应用id，取第一个 */
    private Set<String> appIds = new LinkedHashSet<>();
    /** 核算组织，取第一个 */
    private Set<Long> orgIds = new LinkedHashSet<>();
    /**
     * Insertion-ordered sets, like appIds and orgIds, keep the first added element first, which
     * the take-first rule relies on; duplicates are dropped.
     */
    private Set<Long> bizOrgIds = new LinkedHashSet<>();
    private Long bookTypeId;
    private Long periodId;
    /** 本位币，0 表示不按币别过滤 */
    private Long currency = 0L;
    private boolean localCurrency;
    /**
     * Defaults to DataTypeEnum.OnlyStatus, so a task that never sets a data type runs in that
     * mode.
     */
    private DataTypeEnum dataType = DataTypeEnum.OnlyStatus;
    /**
     * Unlike the id sets above, accountIds starts as null, so callers must check before iterating.
     */
    private Set<Long> accountIds;
    private Long accountTable;
    /**
     * hasInit, hasStart, hasClose, hasDebit and hasCredit are separate on/off flags read through
     * isHas getters; all start false.
     */
    private boolean hasInit;
    private boolean hasStart;
    private boolean hasClose;
    private boolean hasDebit;
    private boolean hasCredit;
    private SysParam sysParam;
    private Map<String, Object> customParam;
    private Long planDetailId;
    /**
     * Primitive longs default to 0, so an unset analyze bill or voucher id reads as 0, not null.
     */
    private long analyzeBillId;
    private long analyzeVoucherId;
    private Set<Long> analyzeRuleIds = new LinkedHashSet<>();
    private boolean printDataSet;
    private DetailTypeEnum detailTypeEnum;
    private AssistTypeEnum assistTypeEnum;
    /** 业务辅助核算过滤表（JSON） */
    private String bizAssistTable;
    /** 核算维度权限（JSON） */
    private String assist;
    private Map<String, Map<String, String>> baseDataName;
    private Map<String, String> baseDataTypeName;

    /**
     * Never travels with the task; getFrmLogger recreates it on demand after copying or
     * deserialization.
     */
    private transient FrmLogger frmLogger;

    /**
     * Adding an id already present leaves the set unchanged; a null is accepted here, unlike
     * addBizOrgIds.
     */
    public void addAppId(String appId) {
        appIds.add(appId);
    }

    public void addOrg(Long orgId) {
        orgIds.add(orgId);
    }

    public void addBizOrgIds(Long bizOrgId) {
        // Null ids are skipped, so bizOrgIds never gains a null through this method.
        if (bizOrgId != null) {
            bizOrgIds.add(bizOrgId);
        }
    }

    /** 开启差异分析模式：日志器开始记录 */
    public void setAnalyzeMode() {
        // Sets the flag and enables the logger in one step; setAnalyzeMode(boolean) only changes
        // the flag and leaves logging as it was.
        this.analyzeMode = true;
        getFrmLogger().setEnable(true);
    }

    /**
     * Excluded from fastjson in both directions, so the logger is neither written into nor read
     * from task JSON.
     */
    @JSONField(serialize = false, deserialize = false)
    public FrmLogger getFrmLogger() {
        // Created on first use with logging disabled; it stays disabled until setAnalyzeMode()
        // enables it.
        if (frmLogger == null) {
            frmLogger = new FrmLogger();
        }
        return frmLogger;
    }

    /**
     * Delegates to the logger, so nothing is recorded unless analysis mode enabled it.
     */
    public void log(String msg) {
        getFrmLogger().log(msg);
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isEnableMq() {
        return enableMq;
    }

    public void setEnableMq(boolean enableMq) {
        this.enableMq = enableMq;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }

    /**
     * Can read true after JSON transfer while the rebuilt logger is still disabled, since only the
     * flag is serialized.
     */
    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    public void setAnalyzeMode(boolean analyzeMode) {
        this.analyzeMode = analyzeMode;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public boolean isEnableAlgox() {
        return enableAlgox;
    }

    public void setEnableAlgox(boolean enableAlgox) {
        this.enableAlgox = enableAlgox;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    /**
     * Replaces the whole set, so ordering then depends on the set passed in; the default
     * LinkedHashSet order is lost if another kind is supplied.
     */
    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCurrency() {
        return currency;
    }

    /**
     * A null can be set here, so the 0 default is not guaranteed to hold.
     */
    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public boolean isHasStart() {
        return hasStart;
    }

    public void setHasStart(boolean hasStart) {
        this.hasStart = hasStart;
    }

    public boolean isHasClose() {
        return hasClose;
    }

    public void setHasClose(boolean hasClose) {
        this.hasClose = hasClose;
    }

    public boolean isHasDebit() {
        return hasDebit;
    }

    public void setHasDebit(boolean hasDebit) {
        this.hasDebit = hasDebit;
    }

    public boolean isHasCredit() {
        return hasCredit;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public SysParam getSysParam() {
        return sysParam;
    }

    public void setSysParam(SysParam sysParam) {
        this.sysParam = sysParam;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public long getAnalyzeBillId() {
        return analyzeBillId;
    }

    public void setAnalyzeBillId(long analyzeBillId) {
        this.analyzeBillId = analyzeBillId;
    }

    public long getAnalyzeVoucherId() {
        return analyzeVoucherId;
    }

    public void setAnalyzeVoucherId(long analyzeVoucherId) {
        this.analyzeVoucherId = analyzeVoucherId;
    }

    public Set<Long> getAnalyzeRuleIds() {
        return analyzeRuleIds;
    }

    public void setAnalyzeRuleIds(Set<Long> analyzeRuleIds) {
        this.analyzeRuleIds = analyzeRuleIds;
    }

    /**
     * Named get rather than is; fastjson still maps it to the printDataSet property.
     */
    public boolean getPrintDataSet() {
        return printDataSet;
    }

    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }

    public AssistTypeEnum getAssistTypeEnum() {
        return assistTypeEnum;
    }

    public void setAssistTypeEnum(AssistTypeEnum assistTypeEnum) {
        this.assistTypeEnum = assistTypeEnum;
    }

    public String getBizAssistTable() {
        return bizAssistTable;
    }

    /**
     * Stored as a JSON string rather than a structure, so the model serializes it as plain text.
     */
    public void setBizAssistTable(String bizAssistTable) {
        this.bizAssistTable = bizAssistTable;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public Map<String, Map<String, String>> getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(Map<String, Map<String, String>> baseDataName) {
        this.baseDataName = baseDataName;
    }

    public Map<String, String> getBaseDataTypeName() {
        return baseDataTypeName;
    }

    public void setBaseDataTypeName(Map<String, String> baseDataTypeName) {
        this.baseDataTypeName = baseDataTypeName;
    }
}
