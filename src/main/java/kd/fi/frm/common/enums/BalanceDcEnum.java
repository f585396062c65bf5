/*
 * Maps stored direction strings to enum constants, with EMPTY as the fallback.
 */
package kd.fi.frm.common.enums;

/**
 * 余额方向：1 借，-1 贷，0 不指定（按科目方向）
 */
public enum BalanceDcEnum {
    DEBIT("1"),
    CREDIT("-1"),
    EMPTY("0");

    private final String value;

    BalanceDcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按方向值取枚举，空值或未知值视为不指定 */
    public static BalanceDcEnum getEnum(String value) {
        for (BalanceDcEnum dc : values()) {
            // Uses constant-first equals, so a null value matches nothing and falls through to
            // EMPTY.
            if (dc.value.equals(value)) {
                return dc;
            }
        }
        return EMPTY;
    }
}
