/*
 * Plain enum with no fields; the constants differ only by name and ordinal.
 */
package kd.fi.frm.common.enums;

/**
 * 业务取数类型：只更新对账状态、汇总对账、明细对账
 */
public enum DataTypeEnum {
    OnlyStatus,
    NotDetail,
    Detail
}
