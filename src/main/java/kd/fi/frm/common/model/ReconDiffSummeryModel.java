/*
 * Accumulates six BigDecimal totals, split by debit or credit and by equal, business-side
 * difference or ledger-side difference. incrAmount routes each amount into exactly one bucket; the
 * getters and setters read and overwrite the totals directly.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.fi.frm.common.enums.DetailDcEnum;

/**
 * 明细对账差异汇总：按借贷方向累计相等金额、业务差异金额和总账差异金额
 */
public class ReconDiffSummeryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All six totals start at zero rather than null, so incrAmount can add without a null check
     * and untouched totals read as zero.
     */
    private BigDecimal debitEqualAmt = BigDecimal.ZERO;
    private BigDecimal debitBizDiffAmt = BigDecimal.ZERO;
    private BigDecimal debitGlDiffAmt = BigDecimal.ZERO;
    private BigDecimal creditEqualAmt = BigDecimal.ZERO;
    private BigDecimal creditBizDiffAmt = BigDecimal.ZERO;
    private BigDecimal creditGlDiffAmt = BigDecimal.ZERO;

    /**
     * 累加金额。dc 取 DetailDcEnum 的值，其他方向不计；equal 为真时计入相等金额，
     * 否则 biz 为真计入业务差异，为假计入总账差异。
     */
    public void incrAmount(int dc, boolean equal, boolean biz, BigDecimal amount) {
        // A null amount is skipped, leaving every total unchanged.
        if (amount == null) {
            return;
        }
        // Example: dc 2, equal false, biz true, amount 30 adds 30 to creditBizDiffAmt; when equal
        // is true the biz flag is not consulted.
        if (dc == DetailDcEnum.DEBIT.getValue()) {
            if (equal) {
                // BigDecimal is immutable, so each add result is assigned back to the field.
                debitEqualAmt = debitEqualAmt.add(amount);
            } else if (biz) {
                debitBizDiffAmt = debitBizDiffAmt.add(amount);
            } else {
                debitGlDiffAmt = debitGlDiffAmt.add(amount);
            }
        } else if (dc == DetailDcEnum.CREDIT.getValue()) {
            if (equal) {
                creditEqualAmt = creditEqualAmt.add(amount);
            } else if (biz) {
                creditBizDiffAmt = creditBizDiffAmt.add(amount);
            } else {
                creditGlDiffAmt = creditGlDiffAmt.add(amount);
            }
        }
    }

    public BigDecimal getDebitEqualAmt() {
        return debitEqualAmt;
    }

    /**
     * Setters replace a total outright, so a null set here must not be followed by incrAmount into
     * the same bucket.
     */
    public void setDebitEqualAmt(BigDecimal debitEqualAmt) {
        this.debitEqualAmt = debitEqualAmt;
    }

    public BigDecimal getDebitBizDiffAmt() {
        return debitBizDiffAmt;
    }

    public void setDebitBizDiffAmt(BigDecimal debitBizDiffAmt) {
        this.debitBizDiffAmt = debitBizDiffAmt;
    }

    public BigDecimal getDebitGlDiffAmt() {
        return debitGlDiffAmt;
    }

    public void setDebitGlDiffAmt(BigDecimal debitGlDiffAmt) {
        this.debitGlDiffAmt = debitGlDiffAmt;
    }

    public BigDecimal getCreditEqualAmt() {
        return creditEqualAmt;
    }

    public void setCreditEqualAmt(BigDecimal creditEqualAmt) {
        this.creditEqualAmt = creditEqualAmt;
    }

    public BigDecimal getCreditBizDiffAmt() {
        return creditBizDiffAmt;
    }

    public void setCreditBizDiffAmt(BigDecimal creditBizDiffAmt) {
        this.creditBizDiffAmt = creditBizDiffAmt;
    }

    public BigDecimal getCreditGlDiffAmt() {
        return creditGlDiffAmt;
    }

    public void setCreditGlDiffAmt(BigDecimal creditGlDiffAmt) {
        this.creditGlDiffAmt = creditGlDiffAmt;
    }
}
