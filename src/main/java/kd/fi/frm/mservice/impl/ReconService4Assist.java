/*
 * Builds the general-ledger amounts for reconciliation by a single assist dimension. getGlAmount
 * first makes sure the plan detail has account ids, taking them from one of two helpers when none
 * are configured. It then copies the org, account table, period, book type, currency and amount
 * settings into a GLDataParam2, with an account config of accounts, flex fields and assist value
 * filters. Finally it runs either GLDataService2 or RptGlDataQueryService, depending on whether
 * the plan's business app has a referenced GL config.
 */
package kd.fi.frm.mservice.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.mservice.gldata.GLDataService2;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

/**
 * 核算维度-单核算维度对账数据服务
 *
 */
public class ReconService4Assist extends AbstractReconTabService {

	public ReconService4Assist(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
			BizReconPlanDetailModel planDetailModel) {
		super(paramModel, planModel, planDetailModel);
	}

	@Override
	protected int getReconTabIndex() {
		// Identifies this service by the value of AssistTypeEnum.Assist.
		return AssistTypeEnum.Assist.getValue();
	}

	/**
	 * 获取总账对账维度金额
	 */
	@Override
	public DataSet getGlAmount() {
		// 未设置会计科目，那么会根据当前设置的核算维度，查找拥有指定核算维度值的会计科目
		if (!planDetailModel.getHasAccount()) {
			// Read with org id 0L. When true, accounts come from the assist-type conditions;
			// otherwise from the assist account type list. Either way the result is written back
			// into planDetailModel, so the getAccountIds call below sees it.
			boolean getAcctByAssistIdEnable = FaBillParamUtils.getBooleanValue(0L,
					"frm_acct_assistid_enable");
			if (getAcctByAssistIdEnable) {
				// 从辅助项配置中获取科目
				planDetailModel.setAccountIds(ReconServiceHelper.getAcctIdsByAssistConfig(planDetailModel.getAsstTypeCondList(), planModel.getAccoutTableId(), planModel.getOrgId(), paramModel.getPeriodId()));
			} else {
				// 从设置的核算维度中获取科目
				planDetailModel.setAccountIds(
						ReconServiceHelper.getAcctIds(planDetailModel.getAssistAcctTypeList(), planModel.getAccoutTableId(), planModel.getOrgId(), paramModel.getPeriodId()));
			}
		}
		// Copying into hash sets collapses duplicate type keys and account ids before they reach
		// the GL config.
		Set<String> assistSet = new HashSet<>();
		Set<Long> acctIds = new HashSet<>();
		assistSet.addAll(planDetailModel.getAssistAcctTypeList());
		acctIds.addAll(planDetailModel.getAccountIds());
		GLDataParam2 glparam = new GLDataParam2();
		glparam.setAcctOrgID(planModel.getOrgId());
		glparam.setAccountTableID(planModel.getAccoutTableId());
		glparam.setPeriodid(paramModel.getPeriodId());
		glparam.setAcctBookTypeID(paramModel.getBookTypeId());
		glparam.setInit(paramModel.isInit());
		glparam.setLocalCurrency(paramModel.isLocalCurrency());
		glparam.setCurrencyId(paramModel.getCurrency());
		glparam.setType(AssistTypeEnum.Assist);
		glparam.setReconAmountType(planModel.getReconAmountType());
		glparam.setBalanceBasis(planDetailModel.getBalanceBasis());
		GLAccountConfig2 glconfig = new GLAccountConfig2();
		glconfig.setAccountIds(acctIds);
		glconfig.setFlexfields(assistSet);
		glconfig.setIgnoreEmpty(planDetailModel.isIgnoreEmpty());
		// 会计维度辅助项过滤
		if (planDetailModel != null) {
			glconfig.setAsstTypeflexIds(planDetailModel.getAssistFlexIdList().stream().collect(Collectors.toSet()));
		}
		glconfig.setAssistValueRange(planDetailModel.getAssistValueRange());
		// The GL assist index map and the balance/debit-credit settings come straight from the
		// plan detail; only the account filter goes through glconfig.
		glparam.setAssistIndexMap(planDetailModel.getGlAssistIndexMap());
		glparam.setAccountConfig(glconfig);
		glparam.setBalanceDc(planDetailModel.getBalanceDc());
		glparam.setDc(planDetailModel.getDc());
		DataSet dataSet = null;
		DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper
				.getBizAppRefGlConfig(planModel.getAppId());
		// Without a referenced GL config, GLDataService2 gets both the GL params and the full
		// reconciliation params. Otherwise RptGlDataQueryService queries with that config record
		// and the same GL params.
		if (bizAppRefGlConfig == null) {
			GLDataService2 glService = new GLDataService2(glparam, paramModel);
			dataSet = glService.execute();
		} else {
			RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig, glparam);
			dataSet = glService.execute();
		}
		return dataSet;
	}

}
