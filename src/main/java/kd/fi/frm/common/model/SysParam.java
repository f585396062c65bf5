/*
 * Serializable holder for two system parameters; minDate stays null and splitStep 0 until set, so
 * readers must handle those defaults.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 对账系统参数：业务取数的最早日期和按日期拆分查询的步长
 */
public class SysParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date minDate;
    private int splitStep;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public int getSplitStep() {
        return splitStep;
    }

    public void setSplitStep(int splitStep) {
        this.splitStep = splitStep;
    }
}
