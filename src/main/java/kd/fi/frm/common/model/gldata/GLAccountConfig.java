/*
 * Wraps the account id set used when reconciling by account; the set starts null, not empty, until
 * setAccountIds is called.
 */
package kd.fi.frm.common.model.gldata;

import java.io.Serializable;
import java.util.Set;

/**
 * 按科目对账的科目范围
 */
public class GLAccountConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> accountIds;

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }
}
