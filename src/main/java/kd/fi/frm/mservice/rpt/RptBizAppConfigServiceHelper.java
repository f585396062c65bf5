/*
 * Looks up enabled frm_rpt_app configuration rows for a business app, always filtering by appid
 * and by originsys equal to 100000. getBizAppConfigForDap builds on getBizAppConfig, adding a scan
 * of that row's plugin entries, while getBizAppRefGlConfig follows a row's refglapp reference to a
 * second configuration row.
 */
package kd.fi.frm.mservice.rpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 业务系统应用配置工具类
 */
public class RptBizAppConfigServiceHelper {

    private static final String ENTITY = "frm_rpt_app";

    /**
     * 获取业务系统引用总账的配置
     */
    public static DynamicObject getBizAppRefGlConfig(String bizAppId) {
        // Loads only the refglapp field, which is all that is needed to follow the reference.
        DynamicObject bizAppCfg = BusinessDataServiceHelper.loadSingle(ENTITY, "refglapp", new QFilter[]{new QFilter("appid", "=", bizAppId),
                 new QFilter("originsys", "=", 100000L), new QFilter("enable", "=", true)});
        if (bizAppCfg == null) {
            return null;
        }
        long refGlAppId = bizAppCfg.getLong("refglapp_id");
        // A referenced id equal to the same 100000 constant counts as no reference, so the method
        // returns null.
        if (refGlAppId == 100000L) {
            return null;
        }

        // The referenced row is read from cache and returned only if it is enabled itself;
        // otherwise the method returns null.
        DynamicObject refGlAppCfg = BusinessDataServiceHelper.loadSingleFromCache(refGlAppId, ENTITY);
        if (refGlAppCfg != null && refGlAppCfg.getBoolean("enable")) {
            return refGlAppCfg;
        }
        return null;
    }

    /**
     * 获取业务系统配置
     */
    public static DynamicObject getBizAppConfig(String bizAppId) {
        // Adds isgl = false, so this returns only non-ledger rows and never a general-ledger row.
        return BusinessDataServiceHelper.loadSingle(ENTITY, new QFilter[]{new QFilter("appid", "=", bizAppId),
                new QFilter("originsys", "=", 100000L),
                new QFilter("enable", "=", true),
                new QFilter("isgl", "=", false)}
        );
    }

    /**
     * 获取业务系统提供DAP查询余额表的插件配置
     */
    public static DynamicObject getBizAppConfigForDap(String bizAppId) {
        DynamicObject bizAppConfig = getBizAppConfig(bizAppId);
        if (bizAppConfig == null) {
            return null;
        }

        DynamicObjectCollection pluginEntry = bizAppConfig.getDynamicObjectCollection("pluginentry");
        DynamicObject dapPluginCfg = null;
        // Skips disabled rows and matches only code "3". The loop does not break, so if several
        // rows match, the last one wins. Codes outside "1" to "6" give null from fromVal and never
        // match.
        for (DynamicObject row : pluginEntry) {
            if (row.getBoolean("plugindisable")) {
                continue;
            }
            String applytype = row.getString("applytype");
            RptApplyType applyTypeEnum = RptApplyType.fromVal(applytype);
            if(RptApplyType.DAP_RELATION == applyTypeEnum){
                dapPluginCfg = row;
            }
        }

        return dapPluginCfg;
    }
}
