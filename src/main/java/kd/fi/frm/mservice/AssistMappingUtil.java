/*
 * Loads accounting-dimension mapping definitions (ai_asstdimmaptype) and uses them in two
 * directions. getAssistMappingInfo turns one mapping into a model of business-value rows, each
 * pointing at an accounting value. getAssistQueryMap uses getAssistMapByMapping to turn permission
 * IDs keyed by accounting dimension into ID sets keyed by business dimension, then merges them
 * with business filter sets. acctBizFilterToBizAssistMap builds those filter sets from serialized
 * QFilters, and getAssistQueryMap reads only the first map of its list. Each mapping is looked up
 * by master ID under the org's base-data filter, and business keys are built from a field's data
 * type plus one and its entity ID.
 */
package kd.fi.frm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.asstdimaptype.AsstDimMapLoader;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;
import kd.fi.bd.vo.AsstDimMapTypeEntry;
import kd.fi.bd.vo.AsstactType;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.model.AssistMappingModel;

/**
 * 辅助核算映射工具类
 *
 * Builds the mapping model for one mapping ID, and turns permission or filter conditions into
 * assist ID sets keyed by dimension key.
 */
public class AssistMappingUtil {
    private static final Log logger  = LogFactory.getLog(AssistMappingUtil.class);

    /**
     * 查询辅助核算映射信息
     * @param assistMappingId 辅助核算映射ID
     * @param orgId
     * @param bizAssistIndexMap 业务辅助核算编码对应的索引值
     * @return 业务辅助核算映射
     */
    public static AssistMappingModel getAssistMappingInfo(Long assistMappingId, Long orgId, Map<String, Integer> bizAssistIndexMap){
        // 查询辅助核算映射
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype", orgId);
        // Combines the org's base-data visibility filter with the master ID and reads only id; the
        // full mapping structure is then loaded by AsstDimMapLoader from that id.
        DynamicObject assistMappingDyn = BusinessDataServiceHelper.loadSingle("ai_asstdimmaptype", "id",new QFilter[] {
                baseDataFilter, new QFilter("masterid", "=", assistMappingId) });
        // No mapping visible to this org for the master ID yields null rather than an empty model,
        // so callers must check the result.
        if(assistMappingDyn == null){
            return null;
        }

        AsstDimMapType asstDimMapType = AsstDimMapLoader.loadAsstdimmaptype(assistMappingDyn.getLong("id"));
        AsstactType asstactType = asstDimMapType.getAsstactType();

        String valuetype = asstactType.getValueType();
        String entityId = asstactType.getValuesourceID();

        AssistMappingModel model = new AssistMappingModel();
        model.setAssistMappingId(assistMappingId);
        model.setAsstTypeId(asstactType.getAssistanttypeID());
        // The model's own key comes from the accounting type's value type and value source, while
        // the business keys below use the field data type shifted by one.
        model.setAsstDimKey(AssistDataType.makeAssistKey(valuetype, entityId));

        // 构造业务辅助核算维度对应的索引
        for(AccountMapTypeFieldMapEntry fieldMapEntry : asstDimMapType.fieldMapEntrys){
            // Example: a field with data type "0" is keyed under type "1", the form
            // bizAssistIndexMap is looked up with; a key absent from that map is recorded here
            // with a null index.
            String bizDimKey =  AssistDataType.makeAssistKey((Integer.parseInt(fieldMapEntry.getDataType()) + 1) + "", fieldMapEntry.getEntityid());
            Integer seq = bizAssistIndexMap.get(bizDimKey);
            model.getBizAssistIndexMap().add(new Tuple<>(bizDimKey, seq));
        }

        // 构造映射数据
        for(AsstDimMapTypeEntry dataRow : asstDimMapType.entrys){
            // One slot per mapping field, filled at the 1-based index from bizAssistIndexMap, so
            // every field key must be present there with an index from 1 to the field count,
            // otherwise unboxing or the array store throws; e.g. index 2 of 3 fills bizData[1].
            String[] bizData = new String[asstDimMapType.fieldMapEntrys.size()];
            for(AccountMapTypeFieldMapEntry fieldRow : asstDimMapType.fieldMapEntrys){
                String fieldKey = fieldRow.getFieldkey();
                // String.valueOf turns a missing field value into the text "null" rather than
                // leaving the slot null.
                String dimVal = String.valueOf(dataRow.getMapData().get(fieldKey));

                String bizDimKey =  AssistDataType.makeAssistKey((Integer.parseInt(fieldRow.getDataType()) + 1) + "", fieldRow.getEntityid());
                Integer seq = bizAssistIndexMap.get(bizDimKey);
                bizData[seq - 1] = dimVal;
            }

            // Base-data value types match rows on the mapped master ID, all other value types on
            // the stored data ID.
            Object asstTypeValId = AssistDataType.isBaseDataType(valuetype) ? dataRow.getAsstMasterId() : dataRow.getAsstdataid();
            // A row with no accounting value is still kept, logged and paired with 0L, so the
            // model gets exactly one row per mapping entry.
            if (asstTypeValId == null) {
                logger.warn("映射数据核算维度值为空{}", SerializationUtils.toJsonString(dataRow));
                model.getMappingData().add(new Tuple<>(bizData, 0L));
                continue;
            }
            model.getMappingData().add(new Tuple<>(bizData, Long.valueOf(asstTypeValId.toString())));
        }

        return model;
    }

    /**
     * 权限上下文后取映射前的主数据辅助核算IdSet
     *
     * @param orgId 核算组织
     * @param assistDataMapping 辅助核算映射Map
     * @param bizAssistTable 业务辅助核算表
     * @param assist 权限信息（JSON结构）
     * @param bizAssistIdSetMapList 业务明细过滤条件（维度ID）
     * @param assistQueryMap assistQueryMap
     * @return 是否执行成功
     */
    public static boolean getAssistQueryMap(Long orgId,
                                         Map<String, Long> assistDataMapping,
                                         String bizAssistTable,
                                         String assist,
                                         List<Map<String, Set<Long>>> bizAssistIdSetMapList,
                                         Map<String, Set<Long>> assistQueryMap){

        // Holds the master-ID sets chosen below; stays empty when no branch assigns it, e.g.
        // mapping configured, no permission data and an empty business-table map.
        Map<String, Set<Long>> assistMasterIdMap = new HashMap<>(8);

        Map<String, Set<Long>> assistMap = new HashMap<>(8);
        if(!StringUtils.isEmpty(assist)){
            // Permission JSON is an object of dimension key to ID list; each ID goes through
            // String.valueOf and Long.parseLong, so numbers and numeric strings are accepted and
            // anything else throws NumberFormatException.
            Map<String, List<Object>> assistListMap = (Map<String, List<Object>>) SerializationUtils.fromJsonString(assist, Map.class);
            for(Map.Entry<String, List<Object>> assistEntry : assistListMap.entrySet()){
                List<Object> value = assistEntry.getValue();
                Set<Long> idSet = new HashSet<>(value.size());
                for(Object id : value){
                    idSet.add(Long.parseLong(String.valueOf(id)));
                }
                assistMap.put(assistEntry.getKey(), idSet);
            }
        }

        Map<String, Set<Long>> bizAssistMap = new HashMap<>(8);
        if(!StringUtils.isEmpty(bizAssistTable)){
            bizAssistMap = ReconciliationUtil.getBizAssistMap(bizAssistTable);
        }

        // Without any mapping configuration the permission sets are used as they stand, even when
        // empty.
        if(CollectionUtils.isEmpty(assistDataMapping)){
            assistMasterIdMap = assistMap;
        }else {
            if(!CollectionUtils.isEmpty(assistMap)){
                boolean needQueryMapping = true;
                // A -1L anywhere among the permission IDs switches to the business-table sets
                // instead of mapping; the break only leaves the inner loop, but the flag already
                // fixes the outcome. Example: {"1.x":[5,-1]} skips mapping entirely.
                for(Map.Entry<String, Set<Long>> assistEntry : assistMap.entrySet()){
                    Set<Long> assistSet = assistEntry.getValue();
                    for(Long assistId : assistSet){
                        if(-1L == assistId){
                            // 含有 -1L 时不查询映射
                            needQueryMapping = false;
                            break;
                        }
                    }
                }

                if(needQueryMapping){
                    assistMasterIdMap = getAssistMapByMapping(orgId, assistMap, assistDataMapping);

                    // Empty only when every key was mapped and no matching mapping row gave a
                    // field value; the method then returns false without touching assistQueryMap.
                    if(assistMasterIdMap.size() == 0){
                        return false;
                    }
                }else {
                    assistMasterIdMap = bizAssistMap;
                }
            }else if(!CollectionUtils.isEmpty(bizAssistMap)){
                assistMasterIdMap = bizAssistMap;
            }
        }

        // Every branch converges here, and the chosen map goes through
        // ReconciliationUtil.getIdByMasterId before merging.
        Map<String, Set<Long>> assistIdMap = ReconciliationUtil.getIdByMasterId(assistMasterIdMap);

        // 根据业务辅助核算过滤条件合并
        if(CollectionUtils.isEmpty(bizAssistIdSetMapList)){
            // With no business filter sets, the result is copied into the caller's assistQueryMap
            // and true is returned.
            assistQueryMap.putAll(assistIdMap);
        }else{
            // Only the first filter map is used and any further maps are ignored; mergeAssist
            // fills assistQueryMap and its outcome becomes the return value.
            Map<String, Set<Long>> detailBizAssistFilterMap = bizAssistIdSetMapList.get(0);
            return ReconciliationUtil.mergeAssist(assistIdMap, detailBizAssistFilterMap, assistQueryMap);
        }

        return true;
    }

    // 通过映射返回辅助核算信息
    private static Map<String, Set<Long>> getAssistMapByMapping(
                                             Long orgId,
                                             Map<String, Set<Long>> assistMap,
                                             Map<String, Long> assistDataMapping){
        // Keyed by business dimension for mapped keys and by the original key for unmapped ones;
        // IDs from several mapped keys that target the same business dimension accumulate in one
        // set.
        Map<String, Set<Long>> result = new HashMap<>(8);
        for (Map.Entry<String, Set<Long>> assistEntry : assistMap.entrySet()){
            String assistKey = assistEntry.getKey();
            Set<Long> assistSet = assistEntry.getValue();

            // The part before the first dot is the key's type, which decides below whether entries
            // match on master ID or data ID.
            String bdType = assistKey.split("\\.")[0];

            // 未配置映射的辅助核算维度，不做处理
            if(assistDataMapping.get(assistKey) == null){
                // Copies the set so the result does not share the caller's permission sets.
                result.put(assistKey, new HashSet<>(assistSet));
                continue;
            }

            Long assistMappingId = assistDataMapping.get(assistKey);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype", orgId);
            // Each mapped key costs one query plus one AsstDimMapLoader load.
            DynamicObject assistMappingDyn = BusinessDataServiceHelper.loadSingle("ai_asstdimmaptype", "id",new QFilter[] {
                    baseDataFilter, new QFilter("masterid", "=", assistMappingId) });
            // 映射不存在的辅助核算维度，不做处理
            if(assistMappingDyn == null){
                result.put(assistKey, new HashSet<>(assistSet));
                continue;
            }

            AsstDimMapType asstDimMapType = AsstDimMapLoader.loadAsstdimmaptype(assistMappingDyn.getLong("id"));
            List<AsstDimMapTypeEntry> entrys = asstDimMapType.entrys;
            List<AccountMapTypeFieldMapEntry> fieldMapEntrys = asstDimMapType.fieldMapEntrys;

            // Each mapping reads only its own fields.
            Map<String, String> fieldKeyMap = new HashMap<>(8);
            // Maps each business dimension key (data type plus one) to the field that holds its
            // value in an entry's mapData.
            for(AccountMapTypeFieldMapEntry fieldMapEntry : fieldMapEntrys){
                String newAssistKey = AssistDataType.makeAssistKey((Integer.parseInt(fieldMapEntry.getDataType()) + 1) + "", fieldMapEntry.getEntityid());
                fieldKeyMap.put(newAssistKey, fieldMapEntry.getFieldkey());
            }

            List<Long> assistIds = new ArrayList<>(assistSet.size());
            for(final Object assistId : assistSet){
                assistIds.add(Long.parseLong(String.valueOf(assistId)));
            }

            // Every permission ID is compared with every entry, so the cost grows with IDs times
            // entries; several entries may match one ID, and each contributes its values.
            for(Long assistId : assistIds){
                for(AsstDimMapTypeEntry entry : entrys){
                    Object asstTypeValId = AssistDataType.isBaseDataType(bdType) ? entry.getAsstMasterId() : entry.getAsstdataid();
                    if (asstTypeValId == null) {
                        logger.warn("映射数据核算维度值为空{}", SerializationUtils.toJsonString(entry));
                        // An entry without an accounting value is treated as 0L, so it can only
                        // match a permission ID of 0.
                        asstTypeValId = 0L;
                    }
                    Long asstTypeValMasterId = Long.valueOf(asstTypeValId.toString());
                    if(!asstTypeValMasterId.equals(assistId)){
                        continue;
                    }

                    Map<String, Object> mapData = entry.getMapData();
                    for(Map.Entry<String, String> fieldEntry : fieldKeyMap.entrySet()){
                        // Only non-null field values are added, parsed through String.valueOf and
                        // Long.parseLong; a matched entry whose fields are all empty adds nothing.
                        if(mapData.get(fieldEntry.getValue()) != null){
                            result.computeIfAbsent(fieldEntry.getKey(), b -> new HashSet<>(16))
                                    .add(Long.parseLong(String.valueOf(mapData.get(fieldEntry.getValue()))));
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * 将核算项目过滤的业务辅助核算过滤条件转换成业务辅助核算IDMap
     * @param bizFilterAssistMapList sql过滤条件（或者）
     * @return
     */
    public static List<Map<String, Set<Long>>> acctBizFilterToBizAssistMap(List<Map<String, String>> bizFilterAssistMapList){
        // Each input map is one OR branch; the output keeps branch order but drops null, empty and
        // all-blank branches, so positions may not line up with the input.
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(8);
        for(Map<String, String> bizAssistFilterMap : bizFilterAssistMapList){
            if(bizAssistFilterMap == null || bizAssistFilterMap.size() <= 0){
                continue;
            }

            Map<String, Set<Long>> bizAssistIdSetMap = new HashMap<>(16);
            for(Map.Entry<String, String> bizAssist : bizAssistFilterMap.entrySet()){
                String filterCond = bizAssist.getValue();
                if(kd.bos.util.StringUtils.isEmpty(filterCond)){
                    continue;
                }

                String entityKey = bizAssist.getKey();
                // 没有类型前缀时补充 "1."
                if(!entityKey.contains(".")) {
                    // Example: key "x" becomes "1.x", while "2.x" is kept as is.
                    entityKey = ("1.").concat(entityKey);
                }

                QFilter idFilter = QFilter.fromSerializedString(filterCond);

                // The filter's value is cast to a Long set, so each condition must serialize a
                // filter whose value is a set of IDs; a non-set value throws ClassCastException
                // here.
                Set<Long> basedataIds = (Set<Long>) idFilter.getValue();

                // Stores what queryAssistAllSubDatas returns for the key and filter IDs, in place
                // of the filter IDs themselves.
                Set<Long> allLeafs = ReconciliationUtil.queryAssistAllSubDatas(entityKey, basedataIds);
                bizAssistIdSetMap.put(entityKey, allLeafs);
            }

            if(bizAssistIdSetMap.size() > 0){
                bizAssistIdSetMapList.add(bizAssistIdSetMap);
            }

        }

        return bizAssistIdSetMapList;
    }
}
