/*
 * Serializable parameters for fetching bill-voucher relations: the relation type, source and
 * target entities, accounting org, business orgs and period. It has no logic and every field
 * starts null.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.util.Set;

/**
 * 取单据与凭证关联关系的参数
 */
public class RelationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set by the caller; CASService.getRelationType computes a type from an org set but does not
     * store it here.
     */
    private RelationTypeEnum relationType;
    /** 源单（业务单据）实体 */
    private String sourceEntity;
    /** 目标实体，凭证为 gl_voucher */
    private String targetEntity;
    private Long acctOrgId;
    /**
     * Starts null; CASService.getRelationType takes its org set as an argument rather than reading
     * this field.
     */
    private Set<Long> bizOrgIds;
    private Long periodId;

    public RelationTypeEnum getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationTypeEnum relationType) {
        this.relationType = relationType;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }
}
