/*
 * Builds a case expression that marks a reconciliation row balanced (1) or not (0) from the
 * difference columns that the balance basis names.
 */
package kd.fi.frm.common.util;

import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 对平依据：按金额类型比较差异列，生成对账状态表达式（1 平，0 有差异）
 */
public class ReconciliationAmountTypeUtil {

    public static String getBalanceExpr(ReconAmountTypeEnum balanceBasis) {
        String cond;
        if (ReconAmountTypeEnum.DEBIT == balanceBasis) {
            cond = "debitamount_diff = 0";
        } else if (ReconAmountTypeEnum.CREDIT == balanceBasis) {
            cond = "creditamount_diff = 0";
        } else if (ReconAmountTypeEnum.DEBIT_CREDIT == balanceBasis) {
            cond = "debitamount_diff = 0 and creditamount_diff = 0";
        } else {
            // Any other basis, null included, requires all four differences to be zero: opening,
            // debit, credit and closing. The comparisons with == never dereference a null.
            cond = "openingbalance_diff = 0 and debitamount_diff = 0 and creditamount_diff = 0 and closingbalance_diff = 0";
        }
        return "case when " + cond + " then 1 else 0 end";
    }
}
