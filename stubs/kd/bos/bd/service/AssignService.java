/* Stand-in for the host platform's base-data assignment: records which orgs may use which rows (entity bd_assigndata). */
package kd.bos.bd.service;

import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssignService {
    private final String entityName;

    public AssignService(String entityName) {
        this.entityName = entityName;
    }

    /** Assigns each of dataIds to each of orgIds, by assignOrgId; existing assignments stay as they are. The callers' last flag (false) is not read here. */
    public void assign(long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean ignoredFlag) {
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                QFilter f = new QFilter("entity", "=", entityName).and("dataid", "=", dataId).and("orgid", "=", orgId);
                if (QueryServiceHelper.queryOne("bd_assigndata", "id", f.toArray()) == null) {
                    Store.get().insert("bd_assigndata", new JSONObject().fluentPut("entity", entityName)
                            .fluentPut("dataid", dataId).fluentPut("orgid", orgId).fluentPut("assignorgid", assignOrgId));
                }
            }
        }
    }
}
