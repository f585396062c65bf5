/*
 * Holds a reconciliation plan header (organization, app, account table, rule, amount type, balance
 * basis and closing flag) together with its entries. It has no logic. The detail list starts
 * empty, so iterating a plan with no entries simply does nothing.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 对账方案（frm_reconciliation_scheme）及其方案分录
 */
public class BizReconPlanModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    private String appId;
    /** 科目表 */
    private Long accoutTableId;
    /** 取数规则 */
    private Long ruleId;
    /**
     * reconAmountType and balanceBasis share ReconAmountTypeEnum but are separate fields with no
     * default; either stays null unless set.
     */
    private ReconAmountTypeEnum reconAmountType;
    /** 对平依据 */
    private ReconAmountTypeEnum balanceBasis;
    /** 对平结账 */
    private boolean closeParam;
    /**
     * Each entry also carries its own balanceBasis and closeParam, which this class does not copy
     * or keep in step with the header values.
     */
    private List<BizReconPlanDetailModel> detail = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getAccoutTableId() {
        return accoutTableId;
    }

    public void setAccoutTableId(Long accoutTableId) {
        this.accoutTableId = accoutTableId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public ReconAmountTypeEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(ReconAmountTypeEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public boolean isCloseParam() {
        return closeParam;
    }

    public void setCloseParam(boolean closeParam) {
        this.closeParam = closeParam;
    }

    /**
     * Returns the live list; entries added to it belong to this plan directly.
     */
    public List<BizReconPlanDetailModel> getDetail() {
        return detail;
    }

    public void setDetail(List<BizReconPlanDetailModel> detail) {
        this.detail = detail;
    }
}
