/*
 * Chooses the reconciliation tab service for a dimension type. serviceBuilder captures the type,
 * the chainable paramModel, planModel and detailModel setters collect the three models in any
 * order, and build creates the matching service with them.
 */
package kd.fi.frm.mservice;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.mservice.impl.AbstractReconTabService;
import kd.fi.frm.mservice.impl.ReconService4Account;
import kd.fi.frm.mservice.impl.ReconService4AccountAssist;
import kd.fi.frm.mservice.impl.ReconService4Assist;

/**
 * 各种差异明细Tab页构建与数据查询
 *
 */
public class ReconTabServiceExecutor {
	
	public static ReconTabServiceBuilder serviceBuilder(AssistTypeEnum assistTypeEnum) {

		return new ReconTabServiceBuilder(assistTypeEnum);

	}

	/**
	 * A builder stays bound to one type; models that are never set reach the service as null, and
	 * each call to build creates another instance from the current models.
	 */
	public static class ReconTabServiceBuilder {

		private BizReconPlanDetailModel planDetailModel;
		private ReconciliationParamModel paramModel;
		private BizReconPlanModel planModel;
		private final AssistTypeEnum assistTypeEnum;
		
		public ReconTabServiceBuilder(AssistTypeEnum assistTypeEnum) {
			this.assistTypeEnum = assistTypeEnum;
		}

		public ReconTabServiceBuilder paramModel(ReconciliationParamModel paramModel) {

			this.paramModel = paramModel;

			return this;

		}

		public ReconTabServiceBuilder planModel(BizReconPlanModel planModel) {

			this.planModel = planModel;

			return this;
		}
		
		public ReconTabServiceBuilder detailModel(BizReconPlanDetailModel planDetailModel) {

			this.planDetailModel = planDetailModel;

			return this;

		}
		
		public AbstractReconTabService build() {
			
			// Acct and Asstact select their own services; every other value, null included, falls
			// through to ReconService4Assist.
			if (AssistTypeEnum.Acct == this.assistTypeEnum) {

				return new ReconService4Account(this.paramModel, this.planModel, this.planDetailModel);

			} else if(AssistTypeEnum.Asstact == this.assistTypeEnum){

				return new ReconService4AccountAssist(this.paramModel, this.planModel, this.planDetailModel);

			} else { //默认核算项目
				
				return new ReconService4Assist(this.paramModel, this.planModel, this.planDetailModel);
			}
			
		}

	}

}
