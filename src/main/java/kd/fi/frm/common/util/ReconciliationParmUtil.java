/*
 * Turns the rows of a data-fetch rule into business fetch parameters for one plan detail. Each
 * applicable row becomes a BizDataParam carrying org, period, currency and dimension settings,
 * plus a BizDataSourceConfig holding the amount, period, date and bill-filter settings. Most of
 * those settings come from the common filter that the row references. Common filters are loaded
 * once from cache and looked up by id. The detail's business dimension filter is expanded once
 * through AssistMappingUtil, and that same list object is handed to every parameter built.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterFormula;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.mservice.AssistMappingUtil;

/**
 * 取数规则分录 + 通用设置 -> 业务取数参数
 */
public class ReconciliationParmUtil {

    /** 全部通用设置，按 id */
    public static Map<Object, DynamicObject> getAllCommonFilter() {
        // An empty filter array loads every common filter. Lookups below use Long ids as keys.
        return BusinessDataServiceHelper.loadFromCache("frm_commonfilter", new QFilter[0]);
    }

    /**
     * 方案分录适用的规则分录（金额类型在分录中、未禁用；初始化对账只取初始化分录，否则不取）各生成一个取数参数
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel detailModel, DynamicObject dataRule,
                                                      List<Long> amountTypeList, ReconciliationParamModel paramModel,
                                                      Long orgId, ReconAmountTypeEnum reconAmountType) {
        List<BizDataParam> params = new ArrayList<>(8);
        // A null rule gives an empty list, never null.
        if (dataRule == null) {
            return params;
        }
        Map<Object, DynamicObject> commonFilterMap = getAllCommonFilter();
        // Computed once per call and shared by reference by all params.
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = getBizAssistSetFromBizFilter(detailModel);
        for (DynamicObject row : dataRule.getDynamicObjectCollection("entryentity")) {
            BizDataTypeEnum type = BizDataTypeEnum.getEnum(row.getInt("datatype"));
            // A row is skipped when it is disabled, when its amount type is not in amountTypeList,
            // or when its init state differs from the run's. An init run keeps only Init rows, and
            // a normal run keeps only non-Init rows.
            if (row.getBoolean("disable") || !amountTypeList.contains(row.getLong("amttype"))
                    || paramModel.isInit() != (BizDataTypeEnum.Init == type)) {
                continue;
            }
            // The row must reference an existing common filter. The org field, period field, date
            // field, field map and bill filter are all read from it.
            DynamicObject commonFilter = commonFilterMap.get(row.getLong("commonfilter"));
            BizDataParam param = new BizDataParam();
            // Values prefixed with bizobj are read through the row's business object reference.
            param.setAppNumber(row.getString("bizobj.bizappid.number"));
            param.setAcctOrgID(orgId);
            param.setEntityKey(row.getString("bizobj.number"));
            param.setPeriodid(paramModel.getPeriodId());
            param.setInit(paramModel.isInit());
            param.setDataType(paramModel.getDataType());
            param.setAssistType(detailModel.getAssistType());
            param.setBizOrgField(commonFilter.getString("orgfield"));
            param.setCurrencyIds(detailModel.getCurrencyIds());
            param.setIgnoreEmpty(detailModel.isIgnoreEmpty());
            param.setNeedQueryBiz(detailModel.isNeedQueryBiz());
            param.setAssistIndexMap(detailModel.getBizAssistIndexMap());
            param.setBizAssistIdSetMapList(bizAssistIdSetMapList);

            BizDataSourceConfig cfg = new BizDataSourceConfig();
            cfg.setRuleEntryId(row.getLong("id"));
            cfg.setTaskEntryId(detailModel.getTaskEntryId());
            cfg.setAmountTypeID(row.getLong("amttype"));
            cfg.setType(type);
            cfg.setAmountExp(row.getString("amount_tag"));
            cfg.setPeriodField(commonFilter.getString("periodfield"));
            cfg.setBizDateField(commonFilter.getString("datefield"));
            cfg.setBillFilter(getBillFilter(commonFilter));
            // 维度字段：币别作为币别字段，其余为维度及过滤字段
            for (DynamicObject field : commonFilter.getDynamicObjectCollection("fieldmapentry")) {
                String dataType = field.getString("datatype");
                String entityId = field.getString("entityid");
                // Only a base-data field on bd_currency becomes the currency field. If several are
                // mapped, the last one read wins, because setCurrencyField is called each time.
                if (AssistDataType.isBaseDataType(dataType) && "bd_currency".equalsIgnoreCase(entityId)) {
                    param.setCurrencyField(field.getString("fieldkey"));
                } else {
                    // Other fields are keyed by the same makeAssistKey form that
                    // ReconciliationUtil uses. One field key serves as both dimension and filter
                    // property, and a repeated key overwrites the earlier field.
                    String assistKey = AssistDataType.makeAssistKey(dataType, entityId);
                    cfg.getDimPropMap().put(assistKey, field.getString("fieldkey"));
                    cfg.getFilterPropMap().put(assistKey, field.getString("fieldkey"));
                }
            }
            param.setSourceConfig(cfg);
            params.add(param);
        }
        return params;
    }

    /** 通用设置的过滤行和过滤公式 */
    private static FilterFormula getBillFilter(DynamicObject commonFilter) {
        FilterFormula billFilter = new FilterFormula();
        // Filter rows are copied as text in stored order: field, compare type, value and logic.
        // The stored formula then becomes the filter expression.
        for (DynamicObject row : commonFilter.getDynamicObjectCollection("entryentity")) {
            SimpleFilterRow filterRow = new SimpleFilterRow();
            filterRow.setFieldName(row.getString("fieldname"));
            filterRow.setCompareType(row.getString("comparetype"));
            filterRow.setValue(row.getString("value"));
            filterRow.setLogic(row.getString("logic"));
            billFilter.getFilterCondition().getFilterRow().add(filterRow);
        }
        billFilter.setExpression(commonFilter.getString("formula"));
        return billFilter;
    }

    /**
     * 方案分录的业务维度过滤（组间为或）-> 每组：维度 key -> 维度值及其下级
     */
    public static List<Map<String, Set<Long>>> getBizAssistSetFromBizFilter(BizReconPlanDetailModel detailModel) {
        // The input is the list of string maps parsed from the detail's bizfilter JSON in
        // ReconciliationUtil.buildDetail.
        return AssistMappingUtil.acctBizFilterToBizAssistMap(detailModel.getBizFilterAssistMapList());
    }
}
