/*
 * Four fixed categories of detail rows, each holding a dot-prefixed suffix that getValue returns
 * unchanged so callers can append it to another key.
 */
package kd.fi.frm.common.enums;

/**
 * 明细对账结果行的分类，value 作为缓存 key 的后缀（拼在任务id之后）
 */
public enum DetailDataTypeEnum {
    EQUAL(".detail.equal"),
    NOT_EQUAL(".detail.notequal"),
    HAND_BILL(".detail.handbill"),
    HAND_VCH(".detail.handvch");

    private final String value;

    DetailDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
