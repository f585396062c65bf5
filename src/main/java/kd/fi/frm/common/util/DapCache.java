/*
 * Queries dap_bookconfig on every call, with no caching. It either turns rows into AppBookConfig
 * maps keyed by business app or looks up a single bill field for a bill entity. getAppConfig and
 * getOrgConfig differ only in the configtype value passed to getConfig.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计平台的账簿配置（dap_bookconfig）：按业务账簿对账的应用（app）、按业务组织对账的应用（org），及单据的账簿字段
 */
public class DapCache {

    private static final String BOOK_CONFIG = "dap_bookconfig";

    /** 应用编码 -> 配置，单据按业务账簿归属 */
    public static Map<String, AppBookConfig> getAppConfig() {
        return getConfig("app");
    }

    /** 应用编码 -> 配置，业务组织对应核算账簿 */
    public static Map<String, AppBookConfig> getOrgConfig() {
        return getConfig("org");
    }

    public static String getBillBookField(String entityKey) {
        return getBillField(entityKey, "bills.bookfield");
    }

    public static String getBillBookTypeField(String entityKey) {
        return getBillField(entityKey, "bills.booktypefield");
    }

    private static Map<String, AppBookConfig> getConfig(String type) {
        Map<String, AppBookConfig> configs = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(BOOK_CONFIG, "bizapp,acctbooktable,bookentity,bookorgfield,booktypefield",
                new QFilter[]{new QFilter("configtype", "=", type)})) {
            AppBookConfig config = new AppBookConfig();
            config.acctBookEnryTableName = row.getString("acctbooktable");
            config.bookEntity = row.getString("bookentity");
            config.bookEntityOrgField = row.getString("bookorgfield");
            config.bookEntityTypeField = row.getString("booktypefield");
            // Rows with the same bizapp overwrite each other, so the last row read wins.
            configs.put(row.getString("bizapp"), config);
        }
        return configs;
    }

    private static String getBillField(String entityKey, String field) {
        // The field path is aliased to f so one column name can be read whichever path is passed.
        // Returns null when no bill entry matches the entity.
        DynamicObject row = QueryServiceHelper.queryOne(BOOK_CONFIG, field + " f",
                new QFilter[]{new QFilter("bills.billentity", "=", entityKey)});
        return row == null ? null : row.getString("f");
    }
}
