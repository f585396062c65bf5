/* Stand-in for the finance base-data app's material category service: the materials of each category, per organisation, read from the store. */
package kd.fi.bd.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialCategoryServiceImpl {

    public Map<Long, Map<Long, Set<Long>>> getMaterialByOrgAndMaterialCategory(Map<Long, Set<Long>> orgCategoryIds) {
        Map<Long, Map<Long, Set<Long>>> result = new HashMap<>(orgCategoryIds.size());
        for (Map.Entry<Long, Set<Long>> org : orgCategoryIds.entrySet()) {
            Map<Long, Set<Long>> categoryMaterials = new HashMap<>(org.getValue().size());
            for (DynamicObject material : BaseDataServiceHelper.queryBaseData("bd_material", org.getKey(),
                    new QFilter("group", "in", org.getValue()), "id,group")) {
                categoryMaterials.computeIfAbsent(material.getLong("group"), k -> new HashSet<>()).add(material.getLong("id"));
            }
            result.put(org.getKey(), categoryMaterials);
        }
        return result;
    }
}
