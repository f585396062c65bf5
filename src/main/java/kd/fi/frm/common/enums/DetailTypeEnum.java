/*
 * Three detail-view modes, each holding a string code from "1" to "3" that getValue returns as is.
 */
package kd.fi.frm.common.enums;

/**
 * 明细对账查看的差异类型：借方差异、贷方差异、按对账状态
 */
public enum DetailTypeEnum {
    DEBIT_DIFF("1"),
    CREDIT_DIFF("2"),
    STATUS("3");

    private final String value;

    DetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
