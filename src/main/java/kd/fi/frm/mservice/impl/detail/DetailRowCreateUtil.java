/*
 * Turns a group of bill rows (left) and voucher rows (right) that belong together into relation
 * rows, and passes them to an IDataRowCollector. createAndCollectRow totals both sides, with a
 * voucher counting its debit when that is non-zero and its credit otherwise. It then either
 * reports one equal amount or builds rows. Each row is an Object array laid out by the detail
 * relate RowMeta: fillBillValues writes slots 0–14, fillVchValues writes slots 15–18 and 25–26,
 * and the callers write slots 19–24 (bill amount, voucher amount, difference, parent id, row id,
 * rows to remove).
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.mservice.detailstore.IDataRowCollector;

public class DetailRowCreateUtil {


    /**
     * Defaults for slots 0–14 when there is no bill. Slot 13 gets -1, so fillVchValues uses the
     * voucher's own direction for slot 17.
     */
    private static Object[] noBillArray = {0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, "", 0L, "", -1, BigDecimal.ZERO};

    /**
     * Defaults for slots 15–18 when there is no voucher: account 0, empty voucher id, direction -1
     * and amount zero.
     */
    private static Object[] noVchArray = {0L, "", -1, BigDecimal.ZERO};

    /**
     * Returns true when the equal-amount path is taken. Otherwise it handles one of four cases
     * (vouchers only, bills only, one to one, or a group) and returns false once the collector
     * reports a stop. Both lists must be non-null, but either may be empty.
     */
    public static boolean createAndCollectRow(DetailDcEnum dcEnum, List<Row> leftRows, List<Row> rightRows, IDataRowCollector collector) {
        BigDecimal leftSumAmt = BigDecimal.ZERO;
        for (Row bill : leftRows) {
            BigDecimal billAmount = FrmRowUtil.getBigDecimal(bill, "billamount", BigDecimal.ZERO);
            leftSumAmt = leftSumAmt.add(billAmount);
        }

        // Holds the accounts of vouchers whose account value has no comma. Slot 15 gets an account
        // only when this set holds exactly one id: vouchers on 1001 and 1001 give 1001, while
        // vouchers on 1001 and 1002 give 0.
        Set<Long> accountIds = new HashSet<>(10);
        BigDecimal rightSumAmt = BigDecimal.ZERO;
        for (Row vch : rightRows) {
            String accounts = vch.getString("account");
            if (!accounts.contains(",")) {
                accountIds.add(Long.parseLong(accounts));
            }
            // 借方不为0取借方金额，否则取贷方金额

            BigDecimal glAmount;
            BigDecimal debit = FrmRowUtil.getBigDecimal(vch, "debit", BigDecimal.ZERO);
            if (BigDecimal.ZERO.compareTo(debit) != 0) {
                glAmount = debit;
            } else {
                glAmount = FrmRowUtil.getBigDecimal(vch, "credit", BigDecimal.ZERO);
            }
            rightSumAmt = rightSumAmt.add(glAmount);
        }

        /**
         * 相等且有值，才能快速判定
         */
        if (!collector.collectEqualRow() && (CollectionUtils.isNotEmpty(leftRows) && CollectionUtils.isNotEmpty(rightRows)
                && leftSumAmt.compareTo(rightSumAmt) == 0)) {
            // Equal-amount path: both sides are non-empty, the totals are equal and the collector
            // does not want equal rows, so no rows are built. Example: bills of 100 and 50 against
            // a voucher credited 150 give 150 = 150, so calcEqualsAmount gets 150 and true is
            // returned.
            collector.calcEqualsAmount(dcEnum, leftSumAmt);
            return true;
        }

        RowMeta relateRowMeta = FRMDataSetModel.getDetailRelateRowMeta();

        //1.无单据，仅有凭证
        if (CollectionUtils.isEmpty(leftRows)) {
            // Vouchers only: each voucher becomes its own row with the bill slots defaulted, and
            // it is collected with zero as the bill amount.
            for (Row rightRow : rightRows) {
                //单据空行
                Object[] values = mergeNewRow(null, rightRow, accountIds);
                // Slot 22 = 0 marks a row with no parent, and slot 24 = 1 means removing it
                // removes only this row.
                values[22] = 0;
                values[23] = DBServiceHelper.genGlobalLongId();
                values[24] = 1;
                Row newRow = RowFactory.createRow(relateRowMeta, values);
                collector.collect(newRow, BigDecimal.ZERO, (BigDecimal) values[18]);
            }
        }//2.无凭证，仅有单据
        else if (CollectionUtils.isEmpty(rightRows)) {
            for (Row leftRow : leftRows) {
                //凭证空行
                Object[] values = mergeNewRow(leftRow, null, accountIds);
                values[22] = 0;
                values[23] = DBServiceHelper.genGlobalLongId();
                values[24] = 1;
                Row newRow = RowFactory.createRow(relateRowMeta, values);
                collector.collect(newRow, (BigDecimal) values[19], BigDecimal.ZERO);
            }
        }//3.单据一条凭证一条
        else if (leftRows.size() == 1 && rightRows.size() == 1) {
            Row leftRow = leftRows.get(0);
            Row rightRow = rightRows.get(0);
            Object[] values = mergeNewRow(leftRow, rightRow, accountIds);
            values[22] = 0;
            values[23] = DBServiceHelper.genGlobalLongId();
            values[24] = 1;
            Row newRow = RowFactory.createRow(relateRowMeta, values);
            collector.collect(newRow, (BigDecimal) values[14], (BigDecimal) values[18]);
        } else {

            /**
             * 1:n、n:1 或者 n:m
             * 第一行是虚拟行，后面是合并的每行
             */
            int rows = Math.max(leftRows.size(), rightRows.size());
            int type;
            // Both lists are non-empty here and not both of size one. Type 1 is many bills to one
            // voucher, type 2 is one bill to many vouchers, and type 3 is many to many.
            if (rightRows.size() == 1) {
                type = 1;//单据多条
            } else if (leftRows.size() == 1) {
                type = 2;//单据一条
            } else {
                type = 3;//单据多条凭证多条
            }
            // Shared by the group: it is the virtual row's id and the parent id of every child
            // row.
            long pid = DBServiceHelper.genGlobalLongId();
            List<Row> groupRows = new ArrayList<>(rows);
            // Pairs rows by index up to the longer list, and the shorter side is null past its
            // end. Example: 3 bills and 2 vouchers give bill1+vch1, bill2+vch2 and bill3 alone.
            for (int i = 0; i < rows; i++) {
                Row leftRow = null;
                if (i < leftRows.size()) {
                    leftRow = leftRows.get(i);
                }
                Row rightRow = null;
                if (i < rightRows.size()) {
                    rightRow = rightRows.get(i);
                }
                // The single side is left out of the children. With 3 bills and 1 voucher, the
                // children hold only bill data, and the voucher appears only on the virtual row.
                Object[] values = mergeNewRow(type == 2 ? null : leftRow, type == 1 ? null : rightRow, accountIds);
                values[19] = BigDecimal.ZERO;
                values[20] = BigDecimal.ZERO;
                values[21] = BigDecimal.ZERO;
                values[22] = pid;// 真子行，父id
                values[23] = DBServiceHelper.genGlobalLongId();// 分录行id
                values[24] = 1;// 移除时，就直接移除当前行即可
                Row newRow = RowFactory.createRow(relateRowMeta, values);
                groupRows.add(newRow);
            }
            // 虚行放到第一行
            Object[] virtualValues = createVirtualRow(type, leftRows.get(0), leftSumAmt, rightRows.get(0), rightSumAmt, accountIds);
            virtualValues[22] = 0;// 虚拟行
            virtualValues[23] = pid;// 虚拟行id，就是真子行的父id
            virtualValues[24] = rows;// 移除时，需要移除自己和真子行
            Row virtualRow = RowFactory.createRow(relateRowMeta, virtualValues);
            groupRows.add(0, virtualRow);

            collector.collect(groupRows, leftSumAmt, rightSumAmt);
        }

        return !collector.isStop();
    }

    /**
     * Builds the group header and sets slot 21 to slot 19 minus slot 20. Type 1 blanks the bill
     * details and puts the bill total in slot 14. Type 2 keeps the single bill in full and takes
     * its direction. Type 3 blanks the details of both sides. Example: type 1 with bills of 60 and
     * 40 and a voucher of 90 gives 100, 90 and 10.
     */
    private static Object[] createVirtualRow(int type, Row bill, BigDecimal billAmt, Row vch, BigDecimal vchAmt, Set<Long> accountIds) {
        RowMeta relateRowMeta = FRMDataSetModel.getDetailRelateRowMeta();
        Object[] virtualRow = new Object[relateRowMeta.getFields().length];
        if (type == 1) { //单据多条
            fillBillValues(bill, virtualRow, true);
            fillVchValues(vch, virtualRow, -1, false, accountIds);
            virtualRow[13] = bill.get("bizdc");
            virtualRow[14] = billAmt;
            virtualRow[16] = FrmRowUtil.getVal(vch, "id", 0L);
            virtualRow[19] = billAmt;
            virtualRow[20] = vchAmt;
        } else if (type == 2) { //单据一条
            fillBillValues(bill, virtualRow);
            fillVchValues(vch, virtualRow, ((int) virtualRow[13]), true, accountIds);
            virtualRow[19] = virtualRow[14];
            virtualRow[20] = vchAmt;
        } else { //单据多条凭证多条
            fillBillValues(bill, virtualRow, true);
            fillVchValues(vch, virtualRow, -1, true, accountIds);
            virtualRow[13] = bill.get("bizdc");
            virtualRow[14] = BigDecimal.ZERO;
            virtualRow[19] = billAmt;
            virtualRow[20] = vchAmt;
        }
        virtualRow[21] = ((BigDecimal) virtualRow[19]).subtract((BigDecimal) virtualRow[20]);
        return virtualRow;
    }

    /**
     * The bill is filled first because the voucher fill reads the direction from slot 13. Example:
     * a bill of 100 with a voucher debited 80 gives 19 = 100, 20 = 80 and 21 = 20. With no bill,
     * the result is 19 = 0 and 21 = -80.
     */
    private static Object[] mergeNewRow(Row leftRow, Row rightRow, Set<Long> accountIds) {
        RowMeta relateRowMeta = FRMDataSetModel.getDetailRelateRowMeta();
        Object[] values = new Object[relateRowMeta.getFieldCount()];
        fillBillValues(leftRow, values);
        fillVchValues(rightRow, values, (int) values[13], accountIds);
        values[19] = leftRow != null ? values[14] : BigDecimal.ZERO; // 单据行为空时，单据的匹配金额为0
        values[20] = values[18];
        values[21] = ((BigDecimal) values[19]).subtract((BigDecimal) values[20]);
        return values;
    }

    private static void fillBillValues(Row bill, Object[] values) {
        if (bill == null) {
            System.arraycopy(noBillArray, 0, values, 0, 15);
            return;
        }
        fillBillValues(bill, values, false);
    }

    /**
     * Currency, org, direction and amount are always copied. The virtual flag replaces the assist
     * fields, entity, bill id and bill number with 0 or an empty string.
     */
    private static void fillBillValues(Row bill, Object[] values, boolean virtualRow) {
        values[0] = bill.get("currency");
        values[1] = bill.get("billorg");
        if (!virtualRow) {
            values[2] = bill.get("assist1_app");
            values[3] = bill.get("assist2_app");
            values[4] = bill.get("assist3_app");
            values[5] = bill.get("assist4_app");
            values[6] = bill.get("assist5_app");
            values[7] = bill.get("assist6_app");
            values[8] = bill.get("assist7_app");
            values[9] = bill.get("assist8_app");
            values[10] = bill.get("billentity");
            values[11] = bill.get("billid");
            values[12] = bill.get("billno");
        } else {
            values[2] = 0L;
            values[3] = 0L;
            values[4] = 0L;
            values[5] = 0L;
            values[6] = 0L;
            values[7] = 0L;
            values[8] = 0L;
            values[9] = 0L;
            values[10] = "";
            values[11] = 0L;
            values[12] = "";
        }
        values[13] = bill.get("bizdc");
        BigDecimal billAmount = FrmRowUtil.getBigDecimal(bill, "billamount", BigDecimal.ZERO);
        values[14] = billAmount;
    }

    private static void fillVchValues(Row vch, Object[] values, int billDc, Set<Long> accountIds) {
        if (vch == null) {
            System.arraycopy(noVchArray, 0, values, 15, 4);
            return;
        }
        fillVchValues(vch, values, billDc, false, accountIds);
    }

    /**
     * Direction is DEBIT when the debit is non-zero and CREDIT otherwise, even if the credit is
     * zero too. Slot 17 prefers the bill direction unless it is -1. A virtual fill leaves the
     * amount and report voucher fields unset.
     */
    private static void fillVchValues(Row vch, Object[] values, int billDc, boolean virtualRow, Set<Long> accountIds) {
        BigDecimal debit = FrmRowUtil.getBigDecimal(vch, "debit", BigDecimal.ZERO);
        BigDecimal glAmount = BigDecimal.ZERO;
        int vchDc = -1;
        if (BigDecimal.ZERO.compareTo(debit) != 0) {
            glAmount = debit;
            vchDc = DetailDcEnum.DEBIT.getValue();
        } else {
            glAmount = FrmRowUtil.getBigDecimal(vch, "credit", BigDecimal.ZERO);
            vchDc = DetailDcEnum.CREDIT.getValue();
        }
        values[15] = accountIds != null && accountIds.size() == 1 ? accountIds.toArray(new Long[0])[0] : 0L;
        if (!virtualRow) {
            values[16] = vch.getString("id");
            values[25] = vch.getString("rptvchid");
            values[26] = vch.getString("rptvchno");
            values[18] = glAmount;
        } else {
            values[16] = 0L;
        }
        values[17] = billDc != -1 ? billDc : vchDc;
    }
}
