/*
 * Carries the outcome of an accounting-book lookup from RecAccountBookUtil back to its caller: a
 * result code plus whichever of book type, accounting org and business ids that lookup filled in.
 * Fields a lookup does not set stay null; toResult, for example, sets type and org only on Pass.
 */
package kd.fi.frm.common.util;

import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 核算账簿查找结果：结果编码、账簿类型、核算组织及对账的业务id（业务账簿或业务组织）
 */
public class RecAccountBookResult {

    private ReconcilationResultEnum code;
    private Long acctBookTypeId;
    private Long acctOrgId;
    /**
     * Within RecAccountBookUtil, only getAccountBookResultFromFRM fills this set; the other
     * lookups leave it null.
     */
    private Set<Long> bizIds;

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Set<Long> getBizIds() {
        return bizIds;
    }

    public void setBizIds(Set<Long> bizIds) {
        this.bizIds = bizIds;
    }
}
