/*
 * Holds the fetch configuration of one rule entry: the serializable settings (amount formula, bill
 * filter, period and date fields, dimension field maps, entity keys) plus runtime objects built
 * from them (QFilter list, selected entity type, amount and dimension value handles). The runtime
 * objects sit in transient fields and their getters carry @JSONField(serialize = false,
 * deserialize = false), so neither Java serialization nor fastjson carries them. After Java
 * deserialization getBillFilters and getDimPropGetHandle recreate empty collections on first call,
 * while getSelectedSourceEntity and getAmountGetHandle return null until set again.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterFormula;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;

/**
 * 一条取数规则分录的取数配置：金额公式、单据过滤、期间/日期字段、维度字段；编译结果不参与序列化
 */
public class BizDataSourceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ruleEntryId;
    private Long taskEntryId;
    private Long amountTypeID;
    private BizDataTypeEnum type;
    /** 金额取值公式 */
    private String amountExp;
    /** 通用设置的过滤条件 */
    private FilterFormula billFilter;
    /**
     * periodField and bizDateField are plain field names with no default; either stays null unless
     * set.
     */
    private String periodField;
    private String bizDateField;
    /** 维度 key -> 单据字段 */
    private Map<String, String> dimPropMap = new HashMap<>();
    /** 维度 key -> 过滤字段 */
    private Map<String, String> filterPropMap = new HashMap<>();
    /**
     * A LinkedHashSet keeps entity keys in insertion order, so iterating them later follows the
     * order they were added.
     */
    private Set<String> selectedEntityKeys = new LinkedHashSet<>();
    /**
     * transient fields skip their initializers on Java deserialization, so this list and
     * dimPropGetHandle come back null; their getters rebuild them.
     */
    private transient List<QFilter> billFilters = new ArrayList<>();
    private transient EntityType selectedSourceEntity;
    private transient AmountGetHandle amountGetHandle;
    private transient Map<String, SourceFieldGetHandle<Object>> dimPropGetHandle = new HashMap<>();

    public Long getRuleEntryId() {
        return ruleEntryId;
    }

    public void setRuleEntryId(Long ruleEntryId) {
        this.ruleEntryId = ruleEntryId;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public Long getAmountTypeID() {
        return amountTypeID;
    }

    public void setAmountTypeID(Long amountTypeID) {
        this.amountTypeID = amountTypeID;
    }

    public BizDataTypeEnum getType() {
        return type;
    }

    public void setType(BizDataTypeEnum type) {
        this.type = type;
    }

    public String getAmountExp() {
        return amountExp;
    }

    public void setAmountExp(String amountExp) {
        this.amountExp = amountExp;
    }

    public FilterFormula getBillFilter() {
        return billFilter;
    }

    public void setBillFilter(FilterFormula billFilter) {
        this.billFilter = billFilter;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public Map<String, String> getDimPropMap() {
        return dimPropMap;
    }

    public void setDimPropMap(Map<String, String> dimPropMap) {
        this.dimPropMap = dimPropMap;
    }

    public Map<String, String> getFilterPropMap() {
        return filterPropMap;
    }

    public void setFilterPropMap(Map<String, String> filterPropMap) {
        this.filterPropMap = filterPropMap;
    }

    public Set<String> getSelectedEntityKeys() {
        return selectedEntityKeys;
    }

    public void setSelectedEntityKeys(Set<String> selectedEntityKeys) {
        this.selectedEntityKeys = selectedEntityKeys;
    }

    /**
     * This list has no setter, so callers fill it by adding to the reference returned here.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<QFilter> getBillFilters() {
        // Recreates the list when deserialization left it null, so callers can always add filters
        // without a null check.
        if (billFilters == null) {
            billFilters = new ArrayList<>();
        }
        return billFilters;
    }

    /**
     * No lazy default here: after deserialization this returns null until setSelectedSourceEntity
     * is called again.
     */
    @JSONField(serialize = false, deserialize = false)
    public EntityType getSelectedSourceEntity() {
        return selectedSourceEntity;
    }

    public void setSelectedSourceEntity(EntityType selectedSourceEntity) {
        this.selectedSourceEntity = selectedSourceEntity;
    }

    /**
     * Like the entity type, returns null after deserialization until setAmountGetHandle is called
     * again.
     */
    @JSONField(serialize = false, deserialize = false)
    public AmountGetHandle getAmountGetHandle() {
        return amountGetHandle;
    }

    public void setAmountGetHandle(AmountGetHandle amountGetHandle) {
        this.amountGetHandle = amountGetHandle;
    }

    /**
     * The map of dimension key to value handle has no setter; handles are put into the returned
     * map directly.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, SourceFieldGetHandle<Object>> getDimPropGetHandle() {
        // Same lazy rebuild as getBillFilters, for the case where deserialization left the
        // transient map null.
        if (dimPropGetHandle == null) {
            dimPropGetHandle = new HashMap<>();
        }
        return dimPropGetHandle;
    }
}
