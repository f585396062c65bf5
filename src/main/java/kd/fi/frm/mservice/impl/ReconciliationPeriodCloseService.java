/*
 * Period-close reconciliation service that builds its base with the fixed value 1 and the given
 * parameters.
 */
package kd.fi.frm.mservice.impl;

import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 结账对账服务 
 *
 */
public class ReconciliationPeriodCloseService extends AbstractReconciliationService {
	
	public ReconciliationPeriodCloseService(ReconciliationParamModel paramModel) {
		super(1,paramModel);
	}
	
}
