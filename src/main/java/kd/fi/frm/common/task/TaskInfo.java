/*
 * Carries one reconciliation task's header data and progress as a serializable object.
 * TaskDao.getTaskInfo builds it from frm_task, and saveTaskStatus writes the result, status, task
 * status, percent and error back. isTaskOver reads a Base64 copy of it from the app cache. The
 * rule settings, step counters and consumed flag are not read or written by TaskDao's persistence
 * methods.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 对账任务信息，按批次号和任务id以 Base64 形式放在缓存中
 */
public class TaskInfo implements Serializable {

    /**
     * Cached Base64 copies are deserialized against this value, so changing it makes existing
     * cache entries unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String batchNo;
    private Long orgId;
    private String appId;
    private Long bookTypeId;
    private Long glAppCfgId;
    private Long planId;
    private Long dataRuleId;
    private String reconAmountType;
    private String balanceBasis;
    private Set<Long> bizOrgIds;
    /**
     * Null until a result is known; getTaskInfo maps an empty reconresult to null.
     */
    private ReconcilationResultEnum code;
    /** 对账状态：1 通过，2 执行中，3 异常，4 未开启对平结账 */
    private String status;
    /**
     * Null when frm_task holds a taskstatus value that TaskStatusEnum does not know.
     */
    private TaskStatusEnum taskStatus;
    /** 错误信息：[0] 简要信息，[1] 详细信息 */
    private String[] error;
    private int percent;
    private int totalStep;
    private int exedStep;
    private boolean consumed;

    /** 记录错误，只给一条时简要与详细信息相同；已有错误时追加在后面 */
    public void addError(String... msgs) {
        // Example: addError("a") on a task with no error gives ["a","a"], and a later
        // addError("b","c") gives ["a\nb","a\nc"]. No arguments record empty strings, and
        // arguments after the second are ignored.
        String msg = msgs.length > 0 ? msgs[0] : "";
        String detail = msgs.length > 1 ? msgs[1] : msg;
        if (error == null) {
            error = new String[]{msg, detail};
        } else {
            // Builds a new array instead of changing the old one, so an array obtained earlier
            // from getError keeps its old text.
            error = new String[]{error[0] + "\n" + msg, error[1] + "\n" + detail};
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getGlAppCfgId() {
        return glAppCfgId;
    }

    public void setGlAppCfgId(Long glAppCfgId) {
        this.glAppCfgId = glAppCfgId;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(String reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public String getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(String balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String[] getError() {
        return error;
    }

    /**
     * Stored as given. When not null, saveTaskStatus reads elements 0 and 1, so the array needs at
     * least two elements.
     */
    public void setError(String[] error) {
        this.error = error;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getTotalStep() {
        return totalStep;
    }

    public void setTotalStep(int totalStep) {
        this.totalStep = totalStep;
    }

    public int getExedStep() {
        return exedStep;
    }

    public void setExedStep(int exedStep) {
        this.exedStep = exedStep;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }
}
