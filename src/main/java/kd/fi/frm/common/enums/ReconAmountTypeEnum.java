/*
 * Four amount types with string codes "1" to "4"; getEnum turns a stored code back into its
 * constant.
 */
package kd.fi.frm.common.enums;

/**
 * 对账金额类型：本期借方、本期贷方、本期借贷方、期初+本期借贷+期末
 */
public enum ReconAmountTypeEnum {
    DEBIT("1"),
    CREDIT("2"),
    DEBIT_CREDIT("3"),
    DEBIT_CREDIT_CLOSE("4");

    private final String value;

    ReconAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按值取枚举，未知值返回 null */
    public static ReconAmountTypeEnum getEnum(String value) {
        // Linear scan over the constants; equals is called on the constant's own value, so a null
        // argument matches nothing and null is returned.
        for (ReconAmountTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
