/*
 * Default custom parameter service used when the material-category flag is off. Its
 * parameter-building, row-resetting and field-adding hooks do nothing, while assist values and
 * index keys pass through unchanged.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.List;
import java.util.Map;

import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;

public class DefCustomParamService extends AbstractCustomParamService {

    @Override
    public void getParamMap(BizReconPlanDetailModel planDetailModel , Long orgId){

    }

    @Override
    public void getDetailParamMap(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, RelationDataParam3 param){

    }

    @Override
    public void resetParam(List<Object[]> rows, Map<String, Integer> assistIndexMap, ReconciliationParamModel paramModel){

    }

    @Override
    public void addSpecialFieldToFldList(Map<String, Object> customParam, BizDataSourceConfig cfg,
        ISingleTaskContext taskContext, Map<String, IVariableMode> sourceFields, Map<String, IVariableMode> detailSelectFields) {

    }

    public void fillBizAssistVal(Long[] bizAssistVal, Map<String, Integer> assistIndexMap, String assistEntityName, Long assistVal){
        // Slots are 1-based, and an entity with no slot is ignored; for example {1.bd_material=2}
        // puts the value into bizAssistVal[1].
        if (assistIndexMap.get(assistEntityName) == null) {
            return;
        }
        bizAssistVal[assistIndexMap.get(assistEntityName) - 1] = assistVal;
    }

    public void fillIndexAssistMap(String assistKey, Integer index, Map<Integer, String> indexAssistMap){
        // Keys are stored as given, with no category-to-material remapping.
        indexAssistMap.put(index, assistKey);
    }
}
