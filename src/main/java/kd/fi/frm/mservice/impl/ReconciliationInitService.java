/*
 * Initial reconciliation service that passes 0 and the param model to the abstract base
 * constructor.
 */
package kd.fi.frm.mservice.impl;

import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 初始化对账服务
 *
 */
public class ReconciliationInitService extends AbstractReconciliationService {

	public ReconciliationInitService(ReconciliationParamModel paramModel) {
		super(0, paramModel);
	}

}
