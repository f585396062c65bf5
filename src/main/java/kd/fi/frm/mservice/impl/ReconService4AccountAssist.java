/*
 * Reconciles the assist-dimension tab. getReconTabIndex returns Asstact, so execute runs
 * bizAssistDataMapping on the business rows before joining. getGlAmount builds a GLDataParam2 with
 * one currency, the account ids, the assist types and flex ids, the value range and the ledger
 * dimension index map. It queries through RptGlDataQueryService when the app has a report-ledger
 * configuration, or GLDataService2 otherwise.
 */
package kd.fi.frm.mservice.impl;

import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.mservice.gldata.GLDataService2;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

public class ReconService4AccountAssist extends AbstractReconTabService {

    /**
     * This static logger hides the inherited instance field within this class; neither method here
     * logs.
     */
    private static final Log logger = LogFactory.getLog(ReconService4AccountAssist.class);

    public ReconService4AccountAssist(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
                                      BizReconPlanDetailModel planDetailModel) {
        super(paramModel, planModel, planDetailModel);

    }

    @Override
    protected int getReconTabIndex() {
        // Any value other than Acct makes execute align the business assist columns to the ledger
        // dimensions.
        return AssistTypeEnum.Asstact.getValue();
    }

    @Override
    public DataSet getGlAmount() {

        GLDataParam2 glparam = new GLDataParam2();
        glparam.setAcctOrgID(planModel.getOrgId());
        glparam.setAccountTableID(planModel.getAccoutTableId());
        glparam.setPeriodid(paramModel.getPeriodId());
        glparam.setAcctBookTypeID(paramModel.getBookTypeId());
        glparam.setInit(paramModel.isInit());
        glparam.setLocalCurrency(paramModel.isLocalCurrency());
        // Unlike the account tab, only paramModel's currency is passed; the detail's currency list
        // is not used here.
        glparam.setCurrencyId(paramModel.getCurrency());
        glparam.setType(AssistTypeEnum.Asstact);
        glparam.setReconAmountType(planModel.getReconAmountType());
        glparam.setBalanceBasis(planDetailModel.getBalanceBasis());
        glparam.setNeedQueryGl(planDetailModel.isNeedQueryGl());
        //科目
        GLAccountConfig2 glconfig = new GLAccountConfig2();
        glconfig.setAccountIds(planDetailModel.getAccountIds());
        // The lists are turned into sets, so duplicate assist types or flex ids are passed only
        // once.
        glconfig.setFlexfields(planDetailModel.getAssistAcctTypeList().stream().collect(Collectors.toSet()));
        glconfig.setAsstTypeflexIds(planDetailModel.getAssistFlexIdList().stream().collect(Collectors.toSet()));
        // The ignore-empty flag and the assist value range come straight from the plan detail.
        glconfig.setIgnoreEmpty(planDetailModel.isIgnoreEmpty());
        glconfig.setAssistValueRange(planDetailModel.getAssistValueRange());

        glparam.setAccountConfig(glconfig);

        // The same map drives the column numbering in bizAssistDataMapping, where a dimension's
        // position is its index + 1.
        glparam.setAssistIndexMap(planDetailModel.getGlAssistIndexMap());

        glparam.setBalanceDc(planDetailModel.getBalanceDc());
        glparam.setDc(planDetailModel.getDc());

        DataSet dataSet = null;
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
        // The provider is chosen as on the account tab; the report service receives this
        // GLDataParam2 and not paramModel.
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
