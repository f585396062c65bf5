/*
 * Looks up one level of the business-to-accounting org relation in either direction. The two
 * public methods only swap which side is filtered and which side is returned.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务组织与核算组织的归属关系（bos_org_acctrelation：bizorg 归属 acctorg）
 */
public class DapUtil {

    private static final String ORG_RELATION = "bos_org_acctrelation";

    /** 业务组织所属的核算组织，含自身 */
    public static Set<Long> getAcctOrgIncludeSelf(Long orgId) {
        return getRelatedOrgs(orgId, "bizorg", "acctorg");
    }

    /** 归属核算组织的业务组织，含自身 */
    public static Set<Long> getBizOrgIncludeSelf(Long orgId) {
        return getRelatedOrgs(orgId, "acctorg", "bizorg");
    }

    private static Set<Long> getRelatedOrgs(Long orgId, String fromField, String toField) {
        Set<Long> orgs = new HashSet<>(8);
        // Adding the org first keeps it in the result when no relation rows exist; the set drops
        // repeats.
        orgs.add(orgId);
        for (DynamicObject row : QueryServiceHelper.query(ORG_RELATION, toField, new QFilter[]{new QFilter(fromField, "=", orgId)})) {
            orgs.add(row.getLong(toField));
        }
        return orgs;
    }
}
