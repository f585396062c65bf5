/*
 * Serializable holder of a single assist flex id for one plan entry condition; it has no logic and
 * the id starts null.
 */
package kd.fi.frm.common.model.mulassist;

import java.io.Serializable;

/**
 * 方案分录的核算维度条件
 */
public class MulassistConfigModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 核算维度 flex id */
    private String assistId;

    public String getAssistId() {
        return assistId;
    }

    public void setAssistId(String assistId) {
        this.assistId = assistId;
    }
}
