/* Stand-in for the host platform's org-change check report: status (P passed, W warning) and its text. */
package kd.bos.org.model;

import java.io.Serializable;

public class OrgChangeCheckReport implements Serializable {
    private Long eventId;
    private Long changeRecordId;
    private String checkStatus;
    private String checkResult;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getChangeRecordId() {
        return changeRecordId;
    }

    public void setChangeRecordId(Long changeRecordId) {
        this.changeRecordId = changeRecordId;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }
}
