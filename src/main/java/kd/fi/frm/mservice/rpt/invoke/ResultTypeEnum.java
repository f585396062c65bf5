/*
 * Maps a plugin's configured return type code to a constant; codes that match no constant give
 * null, which callers handle as a dataset.
 */
package kd.fi.frm.mservice.rpt.invoke;

/**
 * 取数插件返回结果类型（插件分录 rettype）：1 对象数组列表，2 缓存数据集id集合，其余为数据集
 */
public enum ResultTypeEnum {
    ARRAY("1"),
    CACHED_DATASET("2");

    private final String value;

    ResultTypeEnum(String value) {
        this.value = value;
    }

    /** 按配置值取枚举，其余值返回 null（按数据集处理） */
    public static ResultTypeEnum getEnum(String value) {
        for (ResultTypeEnum type : values()) {
            // The comparison starts from the constant's value, so a null input returns null
            // instead of throwing.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
