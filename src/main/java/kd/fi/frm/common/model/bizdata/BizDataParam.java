/*
 * Mutable, serializable bean holding what one business-data fetch needs for a single rule entry:
 * application, accounting organization, entity, period, data type, assist kind, organization and
 * currency fields, assist mappings and bill id filters. Fields are plain get/set pairs with no
 * validation; some collections start empty while others start null, so readers must know which is
 * which.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;

/**
 * 一条取数规则分录的业务取数参数
 */
public class BizDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String appNumber;
    /**
     * Boxed ids can be null; nothing in this class checks them.
     */
    private Long acctOrgID;
    /** 业务单据 */
    private String entityKey;
    private Long periodid;
    private boolean init;
    /**
     * No default here, unlike ReconciliationParamModel's OnlyStatus; an unset value reads as null.
     */
    private DataTypeEnum dataType;
    private AssistTypeEnum assistType;
    private String bizOrgField;
    private String currencyField;
    /**
     * Starts as an empty HashSet, so an unset currency filter reads as empty rather than null.
     */
    private Set<Long> currencyIds = new HashSet<>();
    /**
     * ignoreEmpty defaults to false while needQueryBiz defaults to true, so a fresh parameter
     * queries business data unless told otherwise.
     */
    private boolean ignoreEmpty;
    private boolean needQueryBiz = true;
    /**
     * Both maps start empty; their setters replace them wholesale and keep a null if one is
     * passed.
     */
    private Map<String, Integer> assistIndexMap = new HashMap<>();
    private Map<String, ItemClassPropModel> itemClassPropMap = new HashMap<>();
    /**
     * The two list-of-map fields and the three bill id sets below start null; callers must check
     * before use.
     */
    private List<Map<String, Set<Long>>> bizAssistIdSetMapList;
    private List<Map<String, Set<Long>>> assIdSetMapList;
    private Set<Long> billIdSet;
    /**
     * Independent of billIdSet; nothing here stops the same id from appearing in both.
     */
    private Set<Long> ignoreBillIdSet;
    /** 已取过的单据id */
    private Set<Long> recordIds;
    private BizDataSourceConfig sourceConfig;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    public void setBizOrgField(String bizOrgField) {
        this.bizOrgField = bizOrgField;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        // Replaces the default empty set; passing null makes getCurrencyIds return null
        // afterwards.
        this.currencyIds = currencyIds;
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
        // Set false to skip the business query; the flag starts true.
        this.needQueryBiz = needQueryBiz;
    }

    public Map<String, Integer> getAssistIndexMap() {
        return assistIndexMap;
    }

    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) {
        this.assistIndexMap = assistIndexMap;
    }

    public Map<String, ItemClassPropModel> getItemClassPropMap() {
        return itemClassPropMap;
    }

    public void setItemClassPropMap(Map<String, ItemClassPropModel> itemClassPropMap) {
        this.itemClassPropMap = itemClassPropMap;
    }

    public List<Map<String, Set<Long>>> getBizAssistIdSetMapList() {
        return bizAssistIdSetMapList;
    }

    public void setBizAssistIdSetMapList(List<Map<String, Set<Long>>> bizAssistIdSetMapList) {
        this.bizAssistIdSetMapList = bizAssistIdSetMapList;
    }

    public List<Map<String, Set<Long>>> getAssIdSetMapList() {
        return assIdSetMapList;
    }

    public void setAssIdSetMapList(List<Map<String, Set<Long>>> assIdSetMapList) {
        this.assIdSetMapList = assIdSetMapList;
    }

    public Set<Long> getBillIdSet() {
        return billIdSet;
    }

    public void setBillIdSet(Set<Long> billIdSet) {
        this.billIdSet = billIdSet;
    }

    public Set<Long> getIgnoreBillIdSet() {
        return ignoreBillIdSet;
    }

    public void setIgnoreBillIdSet(Set<Long> ignoreBillIdSet) {
        this.ignoreBillIdSet = ignoreBillIdSet;
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    /**
     * Stores the given set itself, so ids the caller adds to it later are visible through
     * getRecordIds.
     */
    public void setRecordIds(Set<Long> recordIds) {
        this.recordIds = recordIds;
    }

    public BizDataSourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(BizDataSourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }
}
