/*
 * Mutable, serializable bean carrying the inputs for a general ledger data fetch: organization,
 * book type, account table, period, currency mode, amount type and balance direction. Setters
 * accept any value, including null for the Long ids; only balanceDc and dc start with non-null
 * defaults.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 总账取数公共参数：核算组织、账簿类型、科目表、期间、金额类型和余额方向
 */
public class BaseGlDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private AssistTypeEnum type;
    private Long acctOrgID;
    private Long acctBookTypeID;
    private Long accountTableID;
    private Long periodid;
    /**
     * Primitive flags default to false, so an unset init or localCurrency reads as a non-init,
     * non-local-currency query.
     */
    private boolean init;
    private boolean localCurrency;
    /**
     * Stays null unless set, as does balanceBasis; ReconAmountTypeEnum.getEnum also returns null
     * for an unknown code, so readers should expect null.
     */
    private ReconAmountTypeEnum reconAmountType;
    /** 对平依据 */
    private ReconAmountTypeEnum balanceBasis;
    /**
     * Starts as BalanceDcEnum.EMPTY rather than null, so callers can read a direction without a
     * null check.
     */
    private BalanceDcEnum balanceDc = BalanceDcEnum.EMPTY;
    /** 余额方向系数：1 借，-1 贷 */
    private BigDecimal dc = BigDecimal.ONE;

    public AssistTypeEnum getType() {
        return type;
    }

    public void setType(AssistTypeEnum type) {
        this.type = type;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public Long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(Long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public Long getAccountTableID() {
        return accountTableID;
    }

    public void setAccountTableID(Long accountTableID) {
        this.accountTableID = accountTableID;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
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

    public BalanceDcEnum getBalanceDc() {
        return balanceDc;
    }

    public void setBalanceDc(BalanceDcEnum balanceDc) {
        this.balanceDc = balanceDc;
    }

    public BigDecimal getDc() {
        return dc;
    }

    public void setDc(BigDecimal dc) {
        this.dc = dc;
    }
}
