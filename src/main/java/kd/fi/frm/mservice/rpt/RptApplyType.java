/*
 * Lists the report application types, each with a string code, a general-ledger flag and a
 * localized display name. fromVal turns a stored code back into a constant, and getItems returns
 * either the ledger or the non-ledger types.
 */
package kd.fi.frm.mservice.rpt;

import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.enums.MultiLangEnumBridge;

/**
 * 对账方案应用类型定义
 */
public enum RptApplyType {
    BIZ_SUMMARY("1", false, new MultiLangEnumBridge("业务汇总", "RptApplyType_1", "fi-frm-mservice")),
    BIZ_DETAIL("2", false, new MultiLangEnumBridge("明细报表", "RptApplyType_2", "fi-frm-mservice")),
    DAP_RELATION("3", false, new MultiLangEnumBridge("DAP关系", "RptApplyType_3", "fi-frm-mservice")),
    GL_ACCTSUMMARY("4", true, new MultiLangEnumBridge("科目余额表", "RptApplyType_4", "fi-frm-mservice")),
    GL_ASSISTSUMMARY("5", true, new MultiLangEnumBridge("核算维度余额表", "RptApplyType_5", "fi-frm-mservice")),
    GL_VOUCHERDETAIL("6", true, new MultiLangEnumBridge("明细分类账", "RptApplyType_6", "fi-frm-mservice"));

    private String val;
    /**
     * Codes "1" to "3" are false here and "4" to "6" are true; getItems filters on this flag.
     */
    private boolean isGl;
    private MultiLangEnumBridge langBridge;

    RptApplyType(String val, boolean isGl,MultiLangEnumBridge langBridge) {
        this.val = val;
        this.isGl = isGl;
        this.langBridge = langBridge;
    }

    public String getVal() {
        return val;
    }

    public String getDisplayName() {
        // The name is fetched through the bridge on each call rather than stored.
        return langBridge.loadKDString();
    }

    /**
     * Maps a code to its constant, for example "5" gives GL_ASSISTSUMMARY. Any code outside "1" to
     * "6" returns null, and a null argument throws NullPointerException because a switch on a
     * String dereferences it.
     */
    public static RptApplyType fromVal(String val) {
        RptApplyType applyType = null;
        // 应用来源 1:业务汇总表 2:明细报表 3:Dap集成 4:科目余额表 5:核算维度余额表 6:明细分类账
        switch (val) {
            case "1":
                applyType = BIZ_SUMMARY;
                break;
            case "2":
                applyType = BIZ_DETAIL;
                break;
            case "3":
                applyType = DAP_RELATION;
                break;
            case "4":
                applyType = GL_ACCTSUMMARY;
                break;
            case "5":
                applyType = GL_ASSISTSUMMARY;
                break;
            case "6":
                applyType = GL_VOUCHERDETAIL;
                break;
            default:
                break;
        }
        return applyType;
    }

    /**
     * Keeps declaration order, so getItems(true) yields GL_ACCTSUMMARY, GL_ASSISTSUMMARY and
     * GL_VOUCHERDETAIL, and getItems(false) yields the other three.
     */
    public static List<RptApplyType> getItems(boolean isGl) {
        List<RptApplyType> items = new ArrayList<>(4);
        for (RptApplyType value : RptApplyType.values()) {
            if (isGl == value.isGl) {
                items.add(value);
            }
        }
        return items;
    }
}
