/*
 * Maps reconciliation dimension tabs to their stored integer values and back.
 */
package kd.fi.frm.common.enums;

/**
 * 对账维度（对账页签）：1 科目，2 核算维度，3 科目+核算维度
 */
public enum AssistTypeEnum {
    Acct(1),
    Assist(2),
    Asstact(3);

    private final int value;

    AssistTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** 按页签值取枚举，未知值返回 null */
    public static AssistTypeEnum getEnum(int value) {
        // Linear scan over the three constants, so getValue and getEnum convert back and forth.
        for (AssistTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
