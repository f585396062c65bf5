/*
 * Enumerates the five value types a rule entry can hold. Each constant pairs a stored integer from
 * 1 to 5 with a multi-language display name. getEnum maps a stored integer back to its constant.
 */
package kd.fi.frm.common.model.bizdata;

import kd.fi.frm.common.enums.MultiLangEnumBridge;

/**
 * 取数规则的取值类型（规则分录 datatype 的值）
 */
public enum BizDataTypeEnum {
    PeriodStart(1, new MultiLangEnumBridge("期初", "BizDataTypeEnum_1", "fi-frm-common")),
    Debit(2, new MultiLangEnumBridge("本期借方", "BizDataTypeEnum_2", "fi-frm-common")),
    Credit(3, new MultiLangEnumBridge("本期贷方", "BizDataTypeEnum_3", "fi-frm-common")),
    Close(4, new MultiLangEnumBridge("期末", "BizDataTypeEnum_4", "fi-frm-common")),
    Init(5, new MultiLangEnumBridge("初始化", "BizDataTypeEnum_5", "fi-frm-common"));

    private final int value;
    private final MultiLangEnumBridge name;

    BizDataTypeEnum(int value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Loads the localized text through the bridge on each call rather than caching a string.
     */
    public String getName() {
        return name.loadKDString();
    }

    /** 按取值类型取枚举，未知值返回 null */
    public static BizDataTypeEnum getEnum(int value) {
        // A linear scan over five constants; for example getEnum(3) returns Credit, while 0 or 6
        // falls through to null, so callers must handle null.
        for (BizDataTypeEnum type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
