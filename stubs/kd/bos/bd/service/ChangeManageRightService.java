/* Stand-in for the host platform's base-data management-right transfer: moves rows from one managing org to another. */
package kd.bos.bd.service;

import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChangeManageRightService {
    /** Rows among dataIds managed by oldOrgId (createorg) are managed by newOrgId; the orgs using them stay. The callers' last flag (false) is not read here. */
    public void changeManageRight(String entityName, long oldOrgId, String appId, Set<Long> dataIds, long newOrgId, boolean ignoredFlag) {
        String pk = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        for (DynamicObject o : BusinessDataServiceHelper.load(entityName, pk,
                new QFilter[]{new QFilter(pk, "in", dataIds), new QFilter("createorg", "=", oldOrgId)})) {
            o.set("createorg", newOrgId);
            Store.get().save(o);
        }
    }
}
