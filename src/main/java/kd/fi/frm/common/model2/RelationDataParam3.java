/*
 * Serializable parameter bean for a detail reconciliation query. It holds the plan entry id,
 * organization, book type, account table, period and currency, plus account, assist group and
 * assist dimension ranges, a cached voucher data set id and three display flags. The id sets and
 * the two assist maps start empty, while assistValueRange starts null. getDetailLimit reads a
 * system property on every call.
 */
package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 明细对账参数：方案分录、组织、账簿、期间、币别、科目和核算维度范围
 */
public class RelationDataParam3 implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 方案分录id */
    private Long id;
    private String appId;
    /**
     * acctOrgID, acctBookTypeID, accountTableId, periodid and currency are boxed Longs with no
     * default, so each stays null until set.
     */
    private Long acctOrgID;
    private Long acctBookTypeID;
    private Long accountTableId;
    private Long periodid;
    private Long currency;
    private Set<Long> accountIds = new HashSet<>();
    /** 总账核算维度组合id */
    private Set<Long> assgrpSet = new HashSet<>();
    /**
     * assistMap and bizAssistMap are kept apart; filling one does not fill the other.
     */
    private Map<String, Set<Long>> assistMap = new HashMap<>();
    private Map<String, Set<Long>> bizAssistMap = new HashMap<>();
    /**
     * Unlike the maps above this starts null, so readers must check for null before iterating.
     */
    private Map<String, Set<Long>> assistValueRange;
    /**
     * Id of a cached data set, kept as a string so the parameter stays serializable.
     */
    private String vchCacheDataSetId;
    /**
     * All three flags default to false.
     */
    private boolean export;
    private boolean showAll;
    private boolean relation;

    /** 非导出、非全部显示时明细最多显示的行数 */
    public static int getDetailLimit() {
        // Reads the property on every call with 1000 as the default, so changing the property
        // takes effect at the next call. For example, a value of 500 yields 500, while a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(System.getProperty("prop.fi.ai.recon.detaillimit", "1000"));
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public Long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(Long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getAssgrpSet() {
        return assgrpSet;
    }

    public void setAssgrpSet(Set<Long> assgrpSet) {
        this.assgrpSet = assgrpSet;
    }

    public Map<String, Set<Long>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, Set<Long>> assistMap) {
        this.assistMap = assistMap;
    }

    public Map<String, Set<Long>> getBizAssistMap() {
        return bizAssistMap;
    }

    public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap;
    }

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }

    public String getVchCacheDataSetId() {
        return vchCacheDataSetId;
    }

    public void setVchCacheDataSetId(String vchCacheDataSetId) {
        this.vchCacheDataSetId = vchCacheDataSetId;
    }

    public boolean isExport() {
        return export;
    }

    public void setExport(boolean export) {
        this.export = export;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }
}
