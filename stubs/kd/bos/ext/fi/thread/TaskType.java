/* Stand-in for the host finance extension's task types: each type runs on its own pool. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FRM_DETAIL_TASK,
    FRM_PLAN_ENTRY_TASK,
    FRM_SUMMARY_BIZ
}
