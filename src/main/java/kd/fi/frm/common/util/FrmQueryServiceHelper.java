/*
 * Wraps the platform dataset query so that each query is first written as readable select text to
 * the caller's analysis logger, and also to the system log in preview mode. The short overload
 * passes top -1 and preview off, which drops the top clause and the system log entry.
 */
package kd.fi.frm.common.util;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;

/**
 * 记录查询语句的 QueryServiceHelper.queryDataSet
 */
public class FrmQueryServiceHelper {

    private static final Log logger = LogFactory.getLog(FrmQueryServiceHelper.class);

    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys) {
        return queryDataSet(frmLogger, algoKey, entityName, selectFields, filters, orderBys, -1, false);
    }

    /** 预览时查询语句同时写入系统日志 */
    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBys, int top, boolean previewMode) {
        // The text is built only for logging. Filters appear through Arrays.toString, so the text
        // is not runnable. A null orderBys drops the order clause and a negative top drops top;
        // top 0 still prints " top 0".
        String oql = "select " + selectFields + " from " + entityName + " where " + Arrays.toString(filters)
                + (orderBys == null ? "" : " order by " + orderBys) + (top < 0 ? "" : " top " + top);
        frmLogger.log(oql);
        if (previewMode) {
            logger.info(oql);
        }
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }
}
