/*
 * Reconciles the account tab. getReconTabIndex returns the Acct value, so execute skips assist
 * mapping on the business side, and getGlAmount queries ledger balances by account. The query
 * takes organization, account table, period, book type, debit/credit settings and account ids from
 * the models, plus a currency set chosen in the method. When the plan's app has a report-ledger
 * configuration, RptGlDataQueryService reads the data; otherwise GLDataService does.
 */
package kd.fi.frm.mservice.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.gldata.GLAccountConfig;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.mservice.gldata.GLDataService;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

public class ReconService4Account extends AbstractReconTabService {

    public ReconService4Account(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
                                BizReconPlanDetailModel planDetailModel) {
        super(paramModel, planModel, planDetailModel);
    }

    @Override
    protected int getReconTabIndex() {
        // execute compares this value with Acct and adds empty display columns instead of calling
        // bizAssistDataMapping.
        return AssistTypeEnum.Acct.getValue();
    }

    @Override
    public DataSet getGlAmount() {
        GLDataParam glparam = new GLDataParam();
        glparam.setAcctOrgID(planModel.getOrgId());
        glparam.setAccountTableID(planModel.getAccoutTableId());
        glparam.setInit(paramModel.isInit());
        glparam.setPeriodid(paramModel.getPeriodId());
        glparam.setLocalCurrency(paramModel.isLocalCurrency());
        glparam.setBalanceDc(planDetailModel.getBalanceDc());
        glparam.setDc(planDetailModel.getDc());
        // With local currency, only paramModel's currency is used. Otherwise the detail's
        // currencies are used, or paramModel's currency when the detail lists none. Example: local
        // currency off and detail currencies {3, 7} yield {3, 7} with specialCurrency set.
        Set<Long> allCurrencyIds = new HashSet<>();
        //勾选本币时将主体本位币加入到币别编码集合中
        if (paramModel.isLocalCurrency()) {
            allCurrencyIds.add(paramModel.getCurrency());
        } else {
            Set<Long> planCurrencyIds = planDetailModel.getCurrencyIds();
            if (planCurrencyIds.size() == 0) {
                allCurrencyIds.add(paramModel.getCurrency());
            } else {
                // Set only when the detail restricts the currencies.
                glparam.setSpecialCurrency(true);
                allCurrencyIds.addAll(planCurrencyIds);
            }
        }

        glparam.setCurrencyIds(allCurrencyIds);

        glparam.setAcctBookTypeID(paramModel.getBookTypeId());
        glparam.setReconAmountType(planModel.getReconAmountType());
        glparam.setBalanceBasis(planDetailModel.getBalanceBasis());

        GLAccountConfig glconfig = new GLAccountConfig();
        glconfig.setAccountIds(planDetailModel.getAccountIds());
        glparam.setAccountConfig(glconfig);

        // A configuration for the plan's app switches to the report service, which takes only that
        // config and glparam, not paramModel.
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
        DataSet dataSet;
        if (bizAppRefGlConfig == null) {
            GLDataService glService = new GLDataService(glparam, paramModel);
            dataSet = glService.execute();
        } else {
            RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig, glparam);
            dataSet = glService.execute();
        }
        return dataSet;
    }

}
