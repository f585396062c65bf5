/* Stand-in for the host platform's BillEntityType: a bill's type, naming its bill-number property. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name, LocaleString displayName, String pkName, String billNo) {
        super(name, displayName, pkName);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
