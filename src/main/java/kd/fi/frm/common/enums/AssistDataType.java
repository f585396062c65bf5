/*
 * Only the basedata type is defined as a constant; other type codes are passed around as plain
 * strings.
 */
package kd.fi.frm.common.enums;

/**
 * 核算维度值类型，维度 key 形如 "类型.来源"：基础资料为 "1.实体编码"，辅助资料为 "2.辅助资料分组id"
 */
public enum AssistDataType {
    BASEDATA("1");

    private final String value;

    AssistDataType(String value) {
        this.value = value;
    }

    public static boolean isBaseDataType(String type) {
        // Uses constant-first equals, so a null type gives false.
        return BASEDATA.value.equals(type);
    }

    public static String makeAssistKey(String type, String source) {
        return type + "." + source;
    }
}
