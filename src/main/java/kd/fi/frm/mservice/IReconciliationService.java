/*
 * Declares one entry point for running a reconciliation, with no arguments and no result.
 */
package kd.fi.frm.mservice;

/**
 * 对账服务
 */
public interface IReconciliationService {

    void execute();
}
