package kd.fi.frm.common.constant;

/**
 * 对账表单与实体常量
 */
public interface ReconciliationFormConstant {
}
