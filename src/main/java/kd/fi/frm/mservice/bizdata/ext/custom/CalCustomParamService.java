/*
 * Converts material-category assist filters in a reconciliation plan into material filters, then
 * maps material ids in fetched rows back to their categories. turnCategoryToMaterial, reached
 * through getParamMap or getDetailParamMap, reads category ids from each filter map. It asks the
 * bd material-category service which materials belong to them for the organisation and rewrites
 * the filter maps in place. It then stores lookup maps and a need-convert flag in paramMap.
 * resetParam reads those entries, so it changes rows only after one of the two builders has run on
 * the same instance.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.util.BuildHelper;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 按物料分类进行调度方案的业务数据生成
 */
public class CalCustomParamService extends AbstractCustomParamService {

    /**
     * Set to the material key only once some filter map yields category ids; resetParam compares
     * row columns against it.
     */
    protected String materialAssistKey;
    /**
     * Holds the last category key seen while scanning filter maps; it is used to find and remove
     * the category entry in the relation parameter.
     */
    protected String materialCategoryAssistKey;
    private static final String MATERIAL_ASSIST_KEY = "1.bd_material";
    private static final String MATERIAL_CATEGORY_ASSIST_KEY = "1.bd_materialcategory";

    @Override
    public void getParamMap(BizReconPlanDetailModel planDetailModel, Long orgId) {
        // No relation parameter or param model is passed, so only the plan detail's filter maps
        // are rewritten.
        turnCategoryToMaterial(planDetailModel, orgId, null, null);
    }

    public void getDetailParamMap(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel, RelationDataParam3 param){
        // The relation parameter's accounting org drives the material lookup, and that parameter's
        // own assist map is rewritten as well.
        turnCategoryToMaterial(planDetailModel, param.getAcctOrgID(), param, paramModel);
    }

    public void resetParam(List<Object[]> rows, Map<String, Integer> assistIndexMap, ReconciliationParamModel paramModel){
        // Three early exits leave rows untouched: the flag is off in the custom parameters, there
        // is no column mapping, or paramMap lacks a true need-convert flag, as when no builder ran
        // or no materials were found.
        if (isMaterialCategory(paramModel) == false){
            return;
        }
        if (assistIndexMap == null || assistIndexMap.size() == 0){
            return;
        }
        Object needConvert = paramMap.get(CustomParamUtil.MATERIAL_CATEGORY_NEED_CONVERT);
        if (needConvert == null || Boolean.parseBoolean(needConvert.toString()) == false){
            return;
        }
        // 反转assistIndexMap, 存储index与辅助属性
        Map<Integer, String> indexMap = new HashMap<>(assistIndexMap.size());
        for (Map.Entry<String, Integer> entry : assistIndexMap.entrySet()) {
            indexMap.put(entry.getValue(), entry.getKey());
        }
        // Both maps were stored by turnCategoryToMaterial: material id strings map to a category
        // index, and each index maps back to a category id.
        Map<String, Integer> materialCategoryMap = (Map<String, Integer>) this.paramMap.get("materialCategoryMap");
        Map<Integer, Long> indexMaterialCategoryMap = (Map<Integer, Long>) this.paramMap.get("indexMaterialCategoryMap");
        // Every row must have at least nine elements, because the loop reads and writes columns
        // 1..8.
        for (Object[] row : rows) {
            for (int i = 1; i <= 8; i++) {
                String assistNumber = indexMap.get(i);
                // String.valueOf gives the same string form used as keys in materialCategoryMap;
                // an id of zero means no value and is left alone.
                String assistId = String.valueOf(row[i]);
                if ("0".equals(assistId)){continue;}

                // Only the column mapped to the material key is rewritten; other assist columns
                // keep their values.
                if (materialAssistKey.equals(assistNumber)){  // 物料
                    // Material → index → category id. For example, if material "501" maps to index
                    // 0 and index 0 maps to category 77, the value 77 replaces the material id in
                    // the same column. A material outside the converted set writes null.
                    row[i] = indexMaterialCategoryMap.get(materialCategoryMap.get(assistId));
                }
            }
        }
    }

    @Override
    public void addSpecialFieldToFldList(Map<String, Object> customParam, BizDataSourceConfig cfg,
        ISingleTaskContext taskContext, Map<String, IVariableMode> sourceFields, Map<String, IVariableMode> detailSelectFields) {
        Object isMaterialCategoryObj = customParam.get(CustomParamUtil.MATERIAL_CATEGORY);
        // Boolean.parseBoolean accepts only the text true, ignoring case, so a missing or
        // different value adds no fields.
        boolean isMaterialCategory = isMaterialCategoryObj != null && Boolean.parseBoolean(String.valueOf(isMaterialCategoryObj));
        if (isMaterialCategory) {
            Map<String, String> filterPropMap = cfg.getFilterPropMap();
            for (Entry<String, String> entry : filterPropMap.entrySet()) {
                // Only the first filter property whose key matches the material key, ignoring
                // case, is handled, because of the break below.
                if (MATERIAL_ASSIST_KEY.equalsIgnoreCase(entry.getKey())) {
                    // The same formula is compiled twice; this handle becomes the dimension getter
                    // for the key, and its variables join the source fields.
                    SourceFieldGetHandle<Object> dimGetHandle =
                        new SourceFieldGetHandle(taskContext, entry.getValue(), null);
                    dimGetHandle.Compile();
                    BuildHelper.AddVarsToFldList(sourceFields, dimGetHandle.getVars());
                    cfg.getDimPropGetHandle().put(entry.getKey(), dimGetHandle);

                    // 物料取值公式【过滤】字段单独处理
                    SourceFieldGetHandle<Long> materialGetHandle =
                        new SourceFieldGetHandle(taskContext, entry.getValue(), null);
                    // The second compiled handle feeds only the detail select fields, so each list
                    // gets its own handle.
                    materialGetHandle.Compile();
                    BuildHelper.AddVarsToFldList(detailSelectFields, materialGetHandle.getVars());
                    break;
                }
            }
        }
    }

    public void fillBizAssistVal(Long[] bizAssistVal, Map<String, Integer> assistIndexMap, String assistEntityName, Long assistVal){
        // Slot indexes are 1-based. When the value is a material but only a category slot exists,
        // the material id goes into the category slot: with {1.bd_materialcategory=3} and entity
        // 1.bd_material, value 501 lands in bizAssistVal[2].
        if (MATERIAL_ASSIST_KEY.equalsIgnoreCase(assistEntityName) && assistIndexMap.get(assistEntityName) == null && assistIndexMap.get(MATERIAL_CATEGORY_ASSIST_KEY) != null){
            bizAssistVal[assistIndexMap.get(MATERIAL_CATEGORY_ASSIST_KEY) - 1] = assistVal;
        }else if (! MATERIAL_CATEGORY_ASSIST_KEY.equalsIgnoreCase(assistEntityName) && assistIndexMap.get(assistEntityName) != null){
            // Any other entity with its own slot is written there, while a category entity itself
            // is never written.
            bizAssistVal[assistIndexMap.get(assistEntityName) - 1] = assistVal;
        }
    }

    public void fillIndexAssistMap(String assistKey, Integer index, Map<Integer, String> indexAssistMap){
        // A category key is recorded as the material key for its index, matching fillBizAssistVal,
        // which puts material ids into the category slot.
        if (assistKey.equalsIgnoreCase(MATERIAL_CATEGORY_ASSIST_KEY)){
            indexAssistMap.put(index, MATERIAL_ASSIST_KEY);
        }else {
            indexAssistMap.put(index, assistKey);
        }
    }

    private boolean isMaterialCategory(ReconciliationParamModel paramModel){
        Map<String, Object> customParam = paramModel.getCustomParam();
        Object isMaterialCategory = customParam.get(CustomParamUtil.MATERIAL_CATEGORY);
        return isMaterialCategory != null && Boolean.parseBoolean(String.valueOf(isMaterialCategory));
    }

    /**
     * 方案明细的辅助属性为物料分类, 将物料分类转换为物料
     */
    private void turnCategoryToMaterial(BizReconPlanDetailModel planDetailModel, Long orgId, RelationDataParam3 relationDataParam3, ReconciliationParamModel paramModel) {
        List<Map<String, String>> bizFilterAssistMapList = planDetailModel.getBizFilterAssistMapList();
        // The filter maps come from the plan detail and are changed in place; when there are none,
        // the flag is set to false so resetParam skips rows.
        if (CollectionUtils.isEmpty(bizFilterAssistMapList)){
            paramMap.put(CustomParamUtil.MATERIAL_CATEGORY_NEED_CONVERT, Boolean.FALSE);
            return;
        }
        // Category ids get sequential indexes across all filter maps; these two maps hold the two
        // directions of that numbering, and materialCategoryMap takes a material id string to its
        // category's index.
        Map<Long, Integer> materialCategoryIndexMap = new HashMap<>(2000);
        Map<Integer, Long> indexMaterialCategoryMap = new HashMap<>(2000);
        int index = 0;
        Map<String, Integer> materialCategoryMap = new HashMap<>(2000);
        // Gathers materials from every filter map; at the end it decides whether any conversion is
        // needed.
        Set<Long> allMaterialSet = new HashSet<>(16);
        for (Map<String, String> bizAssistMap : bizFilterAssistMapList) {
            if (CollectionUtils.isEmpty(bizAssistMap)){
                continue;
            }
            Set<Long> materialCategoryIds = new HashSet<>(16);
            for (Entry<String, String> entry : bizAssistMap.entrySet()) {
                String key = entry.getKey();
                // Matching is by substring, so the key qualifies with any type prefix or none.
                if (! key.contains("bd_materialcategory")){
                    continue;
                }
                // Each matching value is a serialized QFilter whose value is read as a collection
                // of category ids; several matching keys in one map are merged.
                QFilter qFilter = QFilter.fromSerializedString(entry.getValue());
                materialCategoryIds.addAll((Collection<? extends Long>) qFilter.getValue());
                this.materialCategoryAssistKey = key;
            }
            if (CollectionUtils.isEmpty(materialCategoryIds)){
                continue;
            }
            for (Long materialCategoryId : materialCategoryIds){
                // putIfAbsent keeps the first index for a category seen again in a later map,
                // while the counter still advances.
                materialCategoryIndexMap.putIfAbsent(materialCategoryId, index);
                indexMaterialCategoryMap.putIfAbsent(index, materialCategoryId);
                index++;
            }
            // The service result maps org id to category id to material ids.
            Map<Long, Map<Long, Set<Long>>> orgCategoryMaterial = getOrgCategoryMaterial(orgId, materialCategoryIds);
            Set<Long> tmpMaterialSet = new HashSet<>(16);
            for (Entry<Long, Map<Long, Set<Long>>> longMapEntry : orgCategoryMaterial.entrySet()) {
                Set<Entry<Long, Set<Long>>> categoryMaterialEntrySet = longMapEntry.getValue().entrySet();
                for (Entry<Long, Set<Long>> longSetEntry : categoryMaterialEntrySet) {
                    Set<Long> materialSet = longSetEntry.getValue();
                    Long materialCategoryId = longSetEntry.getKey();
                    if (materialSet == null || materialSet.size() <= 0){continue;}
                    for (Long materialId : materialSet) {
                        // Category 77 at index 0 with materials 501 and 502 gives "501"->0 and
                        // "502"->0; a material listed under two categories keeps the index of the
                        // last one processed.
                        materialCategoryMap.put(String.valueOf(materialId), materialCategoryIndexMap.get(materialCategoryId));
                        tmpMaterialSet.add(materialId);
                        allMaterialSet.add(materialId);
                    }
                }
            }
            this.materialAssistKey = MATERIAL_ASSIST_KEY;
            // If the map already filters on material, its original id set is narrowed in place to
            // the materials of the selected categories, so {501, 900} becomes {501}.
            if (bizAssistMap.get(this.materialAssistKey) != null){
                QFilter materialQFilter = QFilter.fromSerializedString(bizAssistMap.get(this.materialAssistKey));
                Set<Long> originValue = (Set<Long>) materialQFilter.getOriginValue();
                originValue.retainAll(tmpMaterialSet);
                // An empty result is replaced by a single fixed id, so the rebuilt in filter
                // always holds one value.
                if (originValue.size() == 0){originValue.add(129348576L);}
                bizAssistMap.put(this.materialAssistKey, new QFilter("id", "in", originValue).toSerializedString());
            }else {
                // Without a material filter, all materials found for this map's categories become
                // the new material filter, with the same fixed id when none were found.
                if (tmpMaterialSet.size() == 0){tmpMaterialSet.add(129348576L);}
                bizAssistMap.put(this.materialAssistKey, new QFilter("id", "in",tmpMaterialSet).toSerializedString());
            }
        }
        // No materials across all maps means there is nothing to convert back, so the lookup maps
        // are not stored.
        if (CollectionUtils.isEmpty(allMaterialSet)){
            paramMap.put(CustomParamUtil.MATERIAL_CATEGORY_NEED_CONVERT, Boolean.FALSE);
            return;
        }
        paramMap.put("indexMaterialCategoryMap",indexMaterialCategoryMap);
        paramMap.put("materialCategoryMap",materialCategoryMap);
        // On the detail path, the relation parameter's category entry is replaced by a material
        // entry holding every material found.
        if (relationDataParam3 != null && relationDataParam3.getBizAssistMap() != null && relationDataParam3.getBizAssistMap().get(this.materialCategoryAssistKey) != null){
            relationDataParam3.getBizAssistMap().remove(this.materialCategoryAssistKey);
            relationDataParam3.getBizAssistMap().put(this.materialAssistKey, allMaterialSet);
        }
        // The true flag is written last, only after both lookup maps are in paramMap.
        paramMap.put(CustomParamUtil.MATERIAL_CATEGORY_NEED_CONVERT, Boolean.TRUE);
    }


    private Map<Long, Map<Long, Set<Long>>> getOrgCategoryMaterial(Long orgId, Set<Long> materialCategoryIds) {
        // The service takes a map from org id to category ids, which here has one entry.
        Map<Long, Set<Long>> param = new HashMap<>(16);
        param.put(orgId, materialCategoryIds);

        FrmLogger frmLogger = ReconciliationUtil.initFrmLoggerCache(new FrmLogger());
        frmLogger.begin("===== MaterialCategoryService start =====");
        frmLogger.log(String.format("MaterialCategoryService param : %s",SerializationUtils.toJsonString(param)));

        // Calls the bd service by name through the dispatch helper; the request and the response
        // are logged as JSON around the call.
        Map<Long, Map<Long, Set<Long>>> orgCategoryMaterial = (Map<Long, Map<Long, Set<Long>>>) DispatchServiceHelper
            .invokeBizService("bd", "bd", "MaterialCategoryService", "getMaterialByOrgAndMaterialCategory", new Object[]{param});

        frmLogger.log(String.format("MaterialCategoryService result : %s",SerializationUtils.toJsonString(orgCategoryMaterial)));
        frmLogger.end("===== MaterialCategoryService end =====");

        return orgCategoryMaterial;
    }
}
