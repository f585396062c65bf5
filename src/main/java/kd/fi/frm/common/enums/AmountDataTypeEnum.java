/*
 * Pairs each direction value with a label that is localized when read.
 */
package kd.fi.frm.common.enums;

/**
 * 明细金额的借贷方向名称，值与 DetailDcEnum 一致
 */
public enum AmountDataTypeEnum {
    /**
     * Values come from DetailDcEnum, so the two enums share their direction numbers.
     */
    DEBIT(DetailDcEnum.DEBIT.getValue(), new MultiLangEnumBridge("借", "AmountDataTypeEnum_0", "fi-frm-common")),
    CREDIT(DetailDcEnum.CREDIT.getValue(), new MultiLangEnumBridge("贷", "AmountDataTypeEnum_1", "fi-frm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    AmountDataTypeEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    /** 按方向值取名称，未知值返回空串 */
    public static String getName(Integer value) {
        for (AmountDataTypeEnum type : values()) {
            // The null check comes first because comparing with type.value unboxes value, so a
            // null value yields the empty string.
            if (value != null && type.value == value) {
                return type.name.loadKDString();
            }
        }
        return "";
    }
}
