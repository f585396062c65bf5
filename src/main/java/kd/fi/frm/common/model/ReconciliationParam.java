/*
 * Plain serializable bean for the external reconciliation request: which application,
 * organization, business book and period to reconcile, plus three switches. All fields are
 * independent; the Long ids stay null and the booleans false until set.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * 对账接口入参（JSON）：应用编码、业务组织、业务账簿、期间及执行选项
 */
public class ReconciliationParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appNumber;
    /**
     * Boxed ids are null when absent from the request, so readers must check before unboxing.
     */
    private Long orgId;
    private Long bizBookId;
    private Long periodId;
    /** 是否初始化对账 */
    private boolean init;
    /** 是否按取数规则分录发 MQ 分布式执行 */
    private boolean enableRuleMq;
    /** 是否返回原始对账结果编码 */
    private boolean oriResult;

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isEnableRuleMq() {
        return enableRuleMq;
    }

    public void setEnableRuleMq(boolean enableRuleMq) {
        this.enableRuleMq = enableRuleMq;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }
}
