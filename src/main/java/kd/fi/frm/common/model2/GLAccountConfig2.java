/*
 * Describes the ledger range for assist dimension reconciliation: account ids, assist dimension
 * types and flex ids, a per-flex-id value range, and whether balances with all dimensions empty
 * are skipped. Every collection field starts null.
 */
package kd.fi.frm.common.model2;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 核算维度对账的科目、维度及维度值范围
 */
public class GLAccountConfig2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> accountIds;
    /** 核算维度类型 */
    private Set<String> flexfields;
    /** 核算维度 flex id */
    private Set<String> asstTypeflexIds;
    /** flex id -> 允许的维度值 */
    private Map<String, Set<Long>> assistValueRange;
    /** 忽略核算维度全为空的余额 */
    private boolean ignoreEmpty;

    /**
     * Treats null and an empty map alike as having no range; a map with one key returns true even
     * if that key's set is empty.
     */
    public boolean hasAssistValueRange() {
        return assistValueRange != null && !assistValueRange.isEmpty();
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<String> getFlexfields() {
        return flexfields;
    }

    public void setFlexfields(Set<String> flexfields) {
        this.flexfields = flexfields;
    }

    public Set<String> getAsstTypeflexIds() {
        return asstTypeflexIds;
    }

    public void setAsstTypeflexIds(Set<String> asstTypeflexIds) {
        this.asstTypeflexIds = asstTypeflexIds;
    }

    /**
     * May return null; hasAssistValueRange is the null-tolerant check.
     */
    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }
}
