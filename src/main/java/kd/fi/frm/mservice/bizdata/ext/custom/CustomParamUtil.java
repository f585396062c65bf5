/*
 * Chooses and prepares the custom parameter service for a reconciliation run. setCustomParam
 * records in the param model whether the data rule has a material-category assist entry.
 * getCustomService reads that flag and picks the category-converting service or the default one.
 * Each paramConversion overload then runs the matching builder on a new instance and returns it,
 * so later resetParam calls must use that returned object.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.mservice.bizdata.ext.factory.AbstractParamFactory;

public class CustomParamUtil {

    public static final String MATERIAL_CATEGORY = "materialCategory";
    public static final String MATERIAL_CATEGORY_NEED_CONVERT = "materialCategoryNeedConvert";
    public static final String MATERIAL_ASSIST_KEY = "1.bd_material";

    public static void setCustomParam(ReconciliationParamModel paramModel, DynamicObject dataRule){
        // The custom parameter map is replaced rather than merged, so only the flag entry remains.
        Map<String, Object> customParam = new HashMap<>(1);
        boolean materialCategory = Boolean.FALSE;
        if (dataRule != null){
            DynamicObjectCollection bizAssists = dataRule.getDynamicObjectCollection("assistentry");
            for (DynamicObject bizAssist : bizAssists) {
                // sourcenumber is compared with the plain category entity number; a null dataRule
                // leaves the flag false.
                if ("bd_materialcategory".equals(bizAssist.get("sourcenumber"))){
                    materialCategory = Boolean.TRUE;
                    break;
                }
            }
        }
        customParam.put(MATERIAL_CATEGORY, materialCategory);
        paramModel.setCustomParam(customParam);
    }

    public static AbstractCustomParamService getCustomService(ReconciliationParamModel paramModel){
        AbstractCustomParamService abstractCustomParamService = null;
        Map<String, Object> customParam = paramModel.getCustomParam();
        AbstractParamFactory factory = new CustomParamFactory();
        // The flag's text must be true, ignoring case; a missing map or entry selects the default
        // service.
        if(customParam != null && customParam.get(MATERIAL_CATEGORY) != null && Boolean.parseBoolean(String.valueOf(customParam.get(MATERIAL_CATEGORY)))){ // 是否被自定义
            abstractCustomParamService = factory.createParamService(CalCustomParamService.class);
        }else{
            abstractCustomParamService = factory.createParamService(DefCustomParamService.class);
        }
        return abstractCustomParamService;
    }

    /**
     * Summary path: builds parameters from the plan detail and an org id.
     */
    public static AbstractCustomParamService paramConversion(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel , Long orgId) {
        AbstractCustomParamService customService = getCustomService(paramModel);
        if (customService != null){
            customService.getParamMap(planDetailModel, orgId);
        }
        return customService;
    }

    /**
     * Detail path: also rewrites the relation parameter's assist map.
     */
    public static AbstractCustomParamService paramConversion(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel , RelationDataParam3 param){
        AbstractCustomParamService customService = getCustomService(paramModel);
        if (customService != null){
            customService.getDetailParamMap(paramModel, planDetailModel, param);
        }
        return customService;
    }
}
