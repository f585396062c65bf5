/*
 * Looks up one organisation's value for a parameter key in bos_sysparameter with a single-row
 * query, and falls back to the caller's default when nothing is stored.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用系统参数（bos_sysparameter：org、key、value），按组织取值
 */
public class SystemParamHelper {

    /** 组织未设置该参数时返回默认值 */
    public static String getStringSysParam(String key, Long orgId, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "value",
                new QFilter[]{new QFilter("key", "=", key), new QFilter("org", "=", orgId)});
        // A missing row and a row whose value is null are treated the same, so both return
        // defaultValue.
        String value = row == null ? null : row.getString("value");
        return value == null ? defaultValue : value;
    }
}
