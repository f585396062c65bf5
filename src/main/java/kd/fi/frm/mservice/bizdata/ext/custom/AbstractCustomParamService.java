/*
 * Defines the hooks through which a reconciliation run can rewrite its query parameters and result
 * rows around a virtual assist dimension, for example grouping by material category. An
 * implementation builds state from a plan detail through getParamMap or getDetailParamMap. It then
 * uses that state to add selected fields, fill assist value slots, map indexes to assist keys and
 * reset fetched rows.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;

/**
 * paramMap belongs to one instance, so each service object carries the state of a single
 * conversion, and readers of that state must use the same object that built it.
 */
public abstract  class AbstractCustomParamService {

    /**计划组装paramMap**/
    protected Map<String, Object> paramMap = new HashMap<>(16);

    /**
     * 按虚拟维度分组生成paramMap, 如按物料分组
     */
    public abstract void getParamMap(BizReconPlanDetailModel planDetailModel , Long orgId);

    /**
     * 按虚拟维度分组生成paramMap, 如按物料分组
     */
    public abstract void getDetailParamMap(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, RelationDataParam3 param);

    /**
     * 按虚拟维度重新组装data , 如将按物料分组的data组装为存货分类, 数组结构为列表数据
     */
    public abstract void resetParam(List<Object[]> rows, Map<String, Integer> assistIndexMap, ReconciliationParamModel paramModel);

    /**
     * 取值视图获取取值公式解析对应的字段
     */
    public abstract void addSpecialFieldToFldList(Map<String, Object> customParam,
        BizDataSourceConfig cfg, ISingleTaskContext taskContext,
        Map<String, IVariableMode> sourceFields, Map<String, IVariableMode> detailSelectFields);

    /**
     * 填充业务辅助属性值
     */
    public abstract void fillBizAssistVal(Long[] bizAssistVal, Map<String, Integer> assistIndexMap, String assistEntityName, Long assistVal);

    /**
     * 过滤数据的index与实体的辅助属性key的对应关系
     */
    public abstract void fillIndexAssistMap(String assistKey, Integer index, Map<Integer, String> indexAssistMap);
}
