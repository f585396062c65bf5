/* Stand-in for the host platform's base-data service: the base data an organisation may use. */
package kd.bos.servicehelper.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /**
     * Rows the org may use: created by it, with no creating org, or assigned to it (bd_assigndata).
     * Entities without a createorg property are not restricted.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type.getProperty("createorg") == null) {
            return QFilter.of("1 = 1");
        }
        Set<Object> assigned = new HashSet<>();
        for (DynamicObject a : QueryServiceHelper.query("bd_assigndata", "dataid", new QFilter[]{
                new QFilter("entity", "=", entityName), new QFilter("orgid", "=", orgId)})) {
            assigned.add(a.get("dataid"));
        }
        QFilter f = new QFilter("createorg", "=", orgId).or("createorg", "is null", null);
        return assigned.isEmpty() ? f : f.or(type.getPrimaryKey().getName(), "in", assigned);
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields,
                new QFilter[]{getBaseDataFilter(entityName, orgId), filter});
    }
}
