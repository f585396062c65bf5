/*
 * Reads key/value rows from fa_billparam for an org and converts them. Only getStringValue with
 * inherit set falls back to the org-0 row; the typed getters never do.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 单据参数（fa_billparam：org、key、value），组织 0 为全局参数；未设置时取调用方的默认值
 */
public class FaBillParamUtils {

    private static final String PARAM_ENTITY = "fa_billparam";

    /** "true" 或 "1" 为开启，未设置为关闭 */
    public static boolean getBooleanValue(long orgId, String key) {
        String value = getStringValue(orgId, key, false);
        // Trimmed and case-insensitive: " TRUE " and "1" count as on, any other text as off.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** 未设置时返回 null */
    public static Integer getIntegerValue(Long orgId, String key) {
        String value = getStringValue(orgId, key, false);
        // Non-numeric text makes Integer.valueOf throw NumberFormatException.
        return StringUtils.isEmpty(value) ? null : Integer.valueOf(value.trim());
    }

    public static int getIntegerValue(long orgId, String key, int defaultValue) {
        Integer value = getIntegerValue(orgId, key);
        return value == null ? defaultValue : value;
    }

    /** 组织为空时取全局参数；inherit 时组织未设置的取全局参数 */
    public static String getStringValue(Long orgId, String key, boolean inherit) {
        long org = orgId == null ? 0L : orgId;
        DynamicObject row = QueryServiceHelper.queryOne(PARAM_ENTITY, "value",
                new QFilter[]{new QFilter("key", "=", key), new QFilter("org", "=", org)});
        // The fallback call passes inherit false, so at most two queries run.
        if (row == null && inherit && org != 0L) {
            return getStringValue(0L, key, false);
        }
        return row == null ? null : row.getString("value");
    }
}
