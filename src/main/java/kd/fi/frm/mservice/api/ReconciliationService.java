/*
 * Interface reconciliation entry points: one takes a parameter string, the other also takes a
 * parameter model that is already built.
 */
package kd.fi.frm.mservice.api;

import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 对账服务（接口对账）
 */
public interface ReconciliationService {

    String execute(String param);

    String innerExecute(ReconciliationParamModel paramModel, String param);
}
