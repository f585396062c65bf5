/*
 * Maps debit to 1 and credit to 2; ReconDiffSummeryModel.incrAmount matches its dc argument
 * against these values.
 */
package kd.fi.frm.common.enums;

/**
 * 明细对账行的借贷方向（bizdc/vchdc 列的值），-1 表示无方向
 */
public enum DetailDcEnum {
    DEBIT(1),
    CREDIT(2);

    private final int value;

    DetailDcEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
