/*
 * Maps task states to the codes stored in frm_task.taskstatus. getEnum reverses the mapping and
 * yields null for null or unknown codes.
 */
package kd.fi.frm.common.task;

/**
 * 对账任务执行状态（frm_task.taskstatus）
 */
public enum TaskStatusEnum {
    DOING("1"),
    FINISHED("2"),
    ERROR("3"),
    STOPPED("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 按状态值取枚举，未知值返回 null */
    public static TaskStatusEnum getEnum(String value) {
        for (TaskStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
