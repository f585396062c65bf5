/*
 * General ledger fetch parameters for assist dimension reconciliation, pairing a GLAccountConfig2
 * with a single currency id and a map of dimension keys to positions. Unlike GLDataParam it sets
 * no type in its constructor and holds one currency id rather than a set.
 */
package kd.fi.frm.common.model2;

import java.util.Map;

import kd.fi.frm.common.model.BaseGlDataParam;

/**
 * 按核算维度（或科目+核算维度）对账的总账取数参数
 */
public class GLDataParam2 extends BaseGlDataParam {

    private static final long serialVersionUID = 1L;

    private GLAccountConfig2 accountConfig;
    /**
     * A single Long rather than a set, and null until set.
     */
    private Long currencyId;
    /** 核算维度 key -> 对账维度序号 */
    private Map<String, Integer> assistIndexMap;
    /**
     * Defaults to true, so ledger data is requested unless a caller turns it off.
     */
    private boolean needQueryGl = true;

    public GLAccountConfig2 getAccountConfig() {
        return accountConfig;
    }

    public void setAccountConfig(GLAccountConfig2 accountConfig) {
        this.accountConfig = accountConfig;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<String, Integer> getAssistIndexMap() {
        return assistIndexMap;
    }

    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) {
        this.assistIndexMap = assistIndexMap;
    }

    public boolean isNeedQueryGl() {
        return needQueryGl;
    }

    public void setNeedQueryGl(boolean needQueryGl) {
        this.needQueryGl = needQueryGl;
    }
}
