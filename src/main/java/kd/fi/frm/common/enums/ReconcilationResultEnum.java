/*
 * Ten reconciliation outcomes, each pairing a numeric code with a message bridge; getName loads
 * the message text in the current language on each call.
 */
package kd.fi.frm.common.enums;

/**
 * 对账结果编码：index 是对外的错误码，name 是展示给用户的说明
 */
public enum ReconcilationResultEnum {
    /**
     * Each constant's resource id is ReconcilationResultEnum_ followed by its own code, all in the
     * fi-frm-common project.
     */
    Pass(1, new MultiLangEnumBridge("对账通过", "ReconcilationResultEnum_1", "fi-frm-common")),
    fail(2, new MultiLangEnumBridge("对账不通过", "ReconcilationResultEnum_2", "fi-frm-common")),
    noBook(3, new MultiLangEnumBridge("未找到核算账簿", "ReconcilationResultEnum_3", "fi-frm-common")),
    moreBook(4, new MultiLangEnumBridge("找到多个核算账簿类型", "ReconcilationResultEnum_4", "fi-frm-common")),
    noExecPlan(5, new MultiLangEnumBridge("未找到可执行的对账方案", "ReconcilationResultEnum_5", "fi-frm-common")),
    noExecRule(6, new MultiLangEnumBridge("未找到可执行的取数规则", "ReconcilationResultEnum_6", "fi-frm-common")),
    closeParamOff(7, new MultiLangEnumBridge("对账方案未开启对平结账", "ReconcilationResultEnum_7", "fi-frm-common")),
    error(8, new MultiLangEnumBridge("对账异常", "ReconcilationResultEnum_8", "fi-frm-common")),
    noInit(9, new MultiLangEnumBridge("核算账簿未完成初始化", "ReconcilationResultEnum_9", "fi-frm-common")),
    notonly(10, new MultiLangEnumBridge("业务账簿对应的核算账簿不唯一", "ReconcilationResultEnum_10", "fi-frm-common"));

    /**
     * Codes run 1 to 10 in declaration order and are unique; getIndexString renders one as text,
     * e.g. noBook gives "3".
     */
    private final int index;
    private final MultiLangEnumBridge name;

    ReconcilationResultEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getIndexString() {
        return String.valueOf(index);
    }

    /**
     * Resolved through MultiLangEnumBridge at call time, so the same constant can return different
     * text under different languages.
     */
    public String getName() {
        return name.loadKDString();
    }
}
