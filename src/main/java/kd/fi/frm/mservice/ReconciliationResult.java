/*
 * Serializable outcome of preparing an interface reconciliation. It starts out successful with no
 * code or message. A failing step sets success to false and fills in a result code and an error
 * text.
 */
package kd.fi.frm.mservice;

import java.io.Serializable;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 接口对账的准备结果：未出错时 success 为 true，出错时带结果编码和错误信息
 */
public class ReconciliationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as true, so a result that no step marks as failed reads as a success.
     */
    private boolean success = true;
    private String appNumber;
    private ReconcilationResultEnum code;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
