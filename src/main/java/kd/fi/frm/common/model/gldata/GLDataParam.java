/*
 * General ledger fetch parameters for account-based reconciliation, adding an account range and a
 * currency choice to BaseGlDataParam. The constructor sets the type to AssistTypeEnum.Acct, so
 * every new instance starts in account mode.
 */
package kd.fi.frm.common.model.gldata;

import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;

/**
 * 按科目对账的总账取数参数
 */
public class GLDataParam extends BaseGlDataParam {

    private static final long serialVersionUID = 1L;

    private GLAccountConfig accountConfig;
    /**
     * Starts null; specialCurrency is a separate flag and nothing here links it to whether this
     * set is filled.
     */
    private Set<Long> currencyIds;
    /** 按方案指定币别取数 */
    private boolean specialCurrency;

    public GLDataParam() {
        setType(AssistTypeEnum.Acct);
    }

    public GLAccountConfig getAccountConfig() {
        return accountConfig;
    }

    public void setAccountConfig(GLAccountConfig accountConfig) {
        this.accountConfig = accountConfig;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public boolean isSpecialCurrency() {
        return specialCurrency;
    }

    public void setSpecialCurrency(boolean specialCurrency) {
        this.specialCurrency = specialCurrency;
    }
}
