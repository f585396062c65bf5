/*
 * Carries one reconciliation plan entry: the dimension type it reconciles by, account and currency
 * ranges, amount types, balance basis and direction, and the mappings between ledger assist
 * dimensions and business dimensions. It is a plain serializable bean with no logic. Collections
 * start empty rather than null, balanceDc starts at BalanceDcEnum.EMPTY, dc at BigDecimal.ONE, and
 * both query flags at true. An entry built without setter calls therefore asks for both business
 * and ledger data.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * 对账方案分录：对账维度、科目、币别、金额类型、核算维度及其映射
 */
public class BizReconPlanDetailModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /** 任务分录id */
    private Long taskEntryId;
    private AssistTypeEnum assistType;
    /**
     * hasAccount is set on its own; nothing here keeps it in step with whether accountIds is
     * empty.
     */
    private Set<Long> accountIds = new HashSet<>();
    /** 方案分录是否指定了科目 */
    private boolean hasAccount;
    private Set<Long> currencyIds = new HashSet<>();
    /** 取数规则的金额类型 */
    private List<Long> amountTypeList = new ArrayList<>();
    /**
     * Holds its own balance basis, separate from the plan header's field of the same name.
     */
    private ReconAmountTypeEnum balanceBasis;
    private BalanceDcEnum balanceDc = BalanceDcEnum.EMPTY;
    /**
     * Starts at BigDecimal.ONE, not null, so reading it before any setter call yields 1.
     */
    private BigDecimal dc = BigDecimal.ONE;
    private boolean closeParam;
    private boolean ignoreEmpty;
    /**
     * Both query flags default to true; a caller has to set one false explicitly to skip that
     * side.
     */
    private boolean needQueryBiz = true;
    private boolean needQueryGl = true;
    /** 核算维度类型 */
    private List<String> assistAcctTypeList = new ArrayList<>();
    /** 核算维度 flex id */
    private List<String> assistFlexIdList = new ArrayList<>();
    /**
     * Each condition holds one assist flex id (see MulassistConfigModel).
     */
    private List<MulassistConfigModel> asstTypeCondList = new ArrayList<>();
    /**
     * Map from a string key to the allowed Long ids for that key; empty by default, so a caller
     * checking isEmpty sees no range.
     */
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();
    /** 总账核算维度 -> 维度映射id */
    private Map<String, Long> assistDataMapping = new HashMap<>();
    /** 业务维度 key -> assistN_app 序号（1 起） */
    private Map<String, Integer> bizAssistIndexMap = new HashMap<>();
    /** 总账维度 key -> 序号（0 起） */
    private Map<String, Integer> glAssistIndexMap = new HashMap<>();
    /** 业务维度过滤条件（或） */
    private List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    /**
     * Returns the live set, not a copy, so ids added by a caller change this entry directly; the
     * same holds for every collection getter here.
     */
    public Set<Long> getAccountIds() {
        return accountIds;
    }

    /**
     * Accepts null and replaces the empty default, after which getAccountIds returns null; the
     * other collection setters behave the same way.
     */
    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    /**
     * Uses a get prefix rather than is for this boolean, unlike the other flags in this class.
     */
    public boolean getHasAccount() {
        return hasAccount;
    }

    public void setHasAccount(boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getAmountTypeList() {
        return amountTypeList;
    }

    public void setAmountTypeList(List<Long> amountTypeList) {
        this.amountTypeList = amountTypeList;
    }

    public ReconAmountTypeEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(ReconAmountTypeEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public BalanceDcEnum getBalanceDc() {
        return balanceDc;
    }

    public void setBalanceDc(BalanceDcEnum balanceDc) {
        this.balanceDc = balanceDc;
    }

    public BigDecimal getDc() {
        return dc;
    }

    public void setDc(BigDecimal dc) {
        this.dc = dc;
    }

    public boolean isCloseParam() {
        return closeParam;
    }

    public void setCloseParam(boolean closeParam) {
        this.closeParam = closeParam;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public boolean isNeedQueryBiz() {
        return needQueryBiz;
    }

    public void setNeedQueryBiz(boolean needQueryBiz) {
        this.needQueryBiz = needQueryBiz;
    }

    public boolean isNeedQueryGl() {
        return needQueryGl;
    }

    public void setNeedQueryGl(boolean needQueryGl) {
        this.needQueryGl = needQueryGl;
    }

    public List<String> getAssistAcctTypeList() {
        return assistAcctTypeList;
    }

    public void setAssistAcctTypeList(List<String> assistAcctTypeList) {
        this.assistAcctTypeList = assistAcctTypeList;
    }

    public List<String> getAssistFlexIdList() {
        return assistFlexIdList;
    }

    public void setAssistFlexIdList(List<String> assistFlexIdList) {
        this.assistFlexIdList = assistFlexIdList;
    }

    public List<MulassistConfigModel> getAsstTypeCondList() {
        return asstTypeCondList;
    }

    public void setAsstTypeCondList(List<MulassistConfigModel> asstTypeCondList) {
        this.asstTypeCondList = asstTypeCondList;
    }

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }

    /**
     * Values are the dimension mapping ids keyed by ledger assist dimension.
     */
    public Map<String, Long> getAssistDataMapping() {
        return assistDataMapping;
    }

    public void setAssistDataMapping(Map<String, Long> assistDataMapping) {
        this.assistDataMapping = assistDataMapping;
    }

    public Map<String, Integer> getBizAssistIndexMap() {
        return bizAssistIndexMap;
    }

    public void setBizAssistIndexMap(Map<String, Integer> bizAssistIndexMap) {
        this.bizAssistIndexMap = bizAssistIndexMap;
    }

    public Map<String, Integer> getGlAssistIndexMap() {
        return glAssistIndexMap;
    }

    public void setGlAssistIndexMap(Map<String, Integer> glAssistIndexMap) {
        this.glAssistIndexMap = glAssistIndexMap;
    }

    /**
     * Each map in the list is one filter alternative of business dimensions.
     */
    public List<Map<String, String>> getBizFilterAssistMapList() {
        return bizFilterAssistMapList;
    }

    public void setBizFilterAssistMapList(List<Map<String, String>> bizFilterAssistMapList) {
        this.bizFilterAssistMapList = bizFilterAssistMapList;
    }
}
