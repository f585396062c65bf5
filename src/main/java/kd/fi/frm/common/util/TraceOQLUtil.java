/*
 * Builds a readable select text from an entity, its fields, filters, ordering and a row limit,
 * then logs it with the rule entry id. Preview runs log it at info level; other runs log it at
 * debug level, and only when debug is enabled.
 */
package kd.fi.frm.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;

/**
 * 记录取数查询的 OQL：预览时总记录，否则只在 debug 时记录
 */
public class TraceOQLUtil {

    private static final Log logger = LogFactory.getLog(TraceOQLUtil.class);

    public static void traceSql(String entityKey, BizDataSourceConfig cfg, String selectFields, QFilter[] filters,
                                String orderBy, int top, boolean preview) {
        // Returning here skips building the string when the text would be thrown away.
        if (!preview && !logger.isDebugEnabled()) {
            return;
        }
        StringBuilder oql = new StringBuilder("select ").append(selectFields).append(" from ").append(entityKey);
        // The first non-null filter gets " where " and later ones get " and ", so [null, f1, f2]
        // gives "where f1 and f2".
        String and = " where ";
        for (QFilter filter : filters) {
            if (filter != null) {
                oql.append(and).append(filter);
                and = " and ";
            }
        }
        if (orderBy != null) {
            oql.append(" order by ").append(orderBy);
        }
        // A zero or negative top means no limit, so the clause is left out.
        if (top > 0) {
            oql.append(" top ").append(top);
        }
        String text = "traceSql ruleEntry " + cfg.getRuleEntryId() + ": " + oql;
        if (preview) {
            logger.info(text);
        } else {
            logger.debug(text);
        }
    }
}
