/*
 * Builds the RowMeta layouts for the reconciliation data sets from a comma-separated name list
 * paired with a string of one-letter type codes. meta splits the names and types converts each
 * letter to a DataType, so every name list and code string must keep the same length and order; a
 * new column needs a name and a code at the same position.
 */
package kd.fi.frm.common.model;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.fi.frm.common.enums.DataTypeEnum;

/**
 * 对账各数据集的行结构
 */
public class FRMDataSetModel {

    /** 明细导出列：组织、业务对象、单号、辅助项、业务金额、业务方向、科目、凭证号、凭证方向、业务匹配金额、总账匹配金额、差异、匹配id */
    public static final String[] EXPORT_FIELD = {"billorg", "billentity", "billno", "billassist", "billamount", "bizdc",
            "acctnum", "vchno", "dc", "bizamt", "glamt", "diff", "pid"};

    /**
     * Each list adds eight names, matched by eight L codes after the currency L in the type
     * strings.
     */
    private static final String ASSIST_APP = "assist1_app,assist2_app,assist3_app,assist4_app,assist5_app,assist6_app,assist7_app,assist8_app";
    private static final String ASSIST_GL = "assist1_gl,assist2_gl,assist3_gl,assist4_gl,assist5_gl,assist6_gl,assist7_gl,assist8_gl";

    /** 业务数据：规则、币别、8个辅助项，汇总时接期初/借方/贷方/期末，明细时接单据实体、id、单号、方向、金额、业务组织 */
    public static RowMeta getBizRowMeta(DataTypeEnum dataType) {
        if (DataTypeEnum.Detail == dataType) {
            // Sixteen columns: rule S, currency and the eight assists L, then billentity S, billid
            // L, billno S, bizdc I, billamount B, billorg L.
            return meta("rule,currency," + ASSIST_APP + ",billentity,billid,billno,bizdc,billamount,billorg", "SLLLLLLLLLSLSIBL");
        }
        return meta("rule,currency," + ASSIST_APP + ",openingbalance_app,debitamount_app,creditamount_app,closingbalance_app",
                "SLLLLLLLLLBBBB");
    }

    /** 总账科目余额：币别、期初、借方、贷方、期末 */
    public static RowMeta getGLAcctRowMeta() {
        return meta("currency_gl,openingbalance_gl,debitamount_gl,creditamount_gl,closingbalance_gl", "LBBBB");
    }

    /** 总账辅助余额：币别、8个辅助项、期初、借方、贷方、期末、核算维度组、科目 */
    public static RowMeta getGLRowMeta() {
        return meta("currency_gl," + ASSIST_GL + ",openingbalance_gl,debitamount_gl,creditamount_gl,closingbalance_gl,glassgrps,account",
                "LLLLLLLLLBBBBSS");
    }

    /** 凭证：文本凭证id时id为字符串 */
    public static RowMeta getVchRowMeta(boolean strVchId) {
        // Only the id column type changes with strVchId: true gives SBBLSSS, false gives LBBLSSS.
        return meta("id,debit,credit,account,srcentity,rptvchid,rptvchno", strVchId ? "SBBLSSS" : "LBBLSSS");
    }

    /** 单据与凭证的关联关系（凭证id可能为文本） */
    public static RowMeta getDapRelationRowMeta() {
        return meta("entity,voucherid,sourcebillid", "SSL");
    }

    /** 明细对账行：0-14 单据，15-18 凭证，19-21 匹配金额及差异，22 父id，23 行id，24 节点数，25-26 报表凭证 */
    public static RowMeta getDetailRelateRowMeta() {
        // Both lists hold 27 entries; vchid is a string column here while account, pid and id are
        // longs, and bizdc, vchdc and nodesize are integers.
        return meta("currency,billorg," + ASSIST_APP + ",billentity,billid,billno,bizdc,billamount,"
                + "account,vchid,vchdc,glamount,bizamt,glamt,diff,pid,id,nodesize,rptvchid,rptvchno", "LLLLLLLLLLSLSIBLSIBBBBLLISS");
    }

    public static RowMeta getDetailExportRowMeta() {
        // Uses EXPORT_FIELD directly, so its 13 names must stay aligned with the 13 codes; here
        // bizdc is a string and dc an integer.
        return new RowMeta(EXPORT_FIELD, types("SSSSBSLSIBBBL"));
    }

    private static RowMeta meta(String names, String types) {
        return new RowMeta(names.split(","), types(types));
    }

    // S 字符串，L 长整型，I 整型，B 金额
    private static DataType[] types(String codes) {
        DataType[] types = new DataType[codes.length()];
        for (int i = 0; i < types.length; i++) {
            char c = codes.charAt(i);
            types[i] = c == 'S' ? DataType.StringType : c == 'L' ? DataType.LongType
                    : c == 'I' ? DataType.IntegerType : DataType.BigDecimalType;
        }
        return types;
    }
}
