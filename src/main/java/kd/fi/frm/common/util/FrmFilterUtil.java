/*
 * Rewrites business-data query filters so large reads can run in pieces. needSplit decides whether
 * opening-balance and initialization queries that compare against con_startdate are cut by date.
 * getSplitFiltersByDate then copies each filter group once per date segment, rebuilding the
 * con_startdate condition through copyWithRange. getSplitPeriodFilter splits by fiscal year,
 * getPkTableFilter strips marker values from an id list, and the sharding method only writes a log
 * line.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * 业务取数过滤条件：按日期、期间拆分查询，函数字段的大批量id条件，分库提示
 */
public class FrmFilterUtil {

    private static final Log logger = LogFactory.getLog(FrmFilterUtil.class);
    private static final String CON_START_DATE = "con_startdate";
    private static final String PK_TABLE_MARK = "tmpBaseDataId_";

    /**
     * 期初、初始化取数的条件"日期 < con_startdate"要从最早日期读到期间开始日期，
     * 系统参数设置了最早日期和拆分步长（月）时按日期拆分查询
     */
    public static boolean needSplit(BizDataTypeEnum type, Long ruleEntryId, String expr, SysParam sysParam, Date beginDate) {
        // All conditions must hold. A minimum date not before beginDate leaves nothing earlier to
        // cut, and a split step of zero or less turns splitting off.
        boolean split = (BizDataTypeEnum.PeriodStart == type || BizDataTypeEnum.Init == type)
                && expr != null && expr.contains(CON_START_DATE)
                && sysParam != null && sysParam.getMinDate() != null && sysParam.getSplitStep() > 0
                && sysParam.getMinDate().before(beginDate);
        if (split) {
            logger.info("取数规则分录{}按日期拆分查询", ruleEntryId);
        }
        return split;
    }

    /**
     * 不拆分时原样返回。拆分时把最早日期到期间开始日期按步长（月）分段，每组条件按每段复制一份，
     * 其中"字段 比较符 con_startdate"换成该段的起止条件（第一段不设下限）
     */
    public static List<QFilter[]> getSplitFiltersByDate(List<QFilter[]> allFilters, boolean needSplit, Date beginDate,
                                                        Date minDate, int splitStep) {
        if (!needSplit) {
            return allFilters;
        }
        List<Date> bounds = new ArrayList<>(16);
        // Example: a step of 3 with beginDate seven months after minDate gives the bounds
        // minDate+3, minDate+6 and beginDate, which makes three segments.
        for (Date d = DateUtil.addMonth(minDate, splitStep); d.before(beginDate); d = DateUtil.addMonth(d, splitStep)) {
            bounds.add(d);
        }
        // beginDate is always the last bound, so there is at least one segment.
        bounds.add(beginDate);
        List<QFilter[]> result = new ArrayList<>(allFilters.size() * bounds.size());
        for (QFilter[] filters : allFilters) {
            Date from = null;
            for (int i = 0; i < bounds.size(); i++) {
                QFilter[] copy = new QFilter[filters.length];
                for (int j = 0; j < filters.length; j++) {
                    // Matched on the filter's text, so a filter is rebuilt when con_startdate
                    // appears anywhere in it, including its nests. Other filters are shared rather
                    // than copied, and null entries stay null.
                    copy[j] = filters[j] != null && filters[j].toString().contains(CON_START_DATE)
                            ? copyWithRange(filters[j], from, bounds.get(i), i == bounds.size() - 1) : filters[j];
                }
                // from carries the previous bound, so segment i runs from bound i-1 to bound i.
                // The first segment has no lower bound, which keeps rows dated before minDate in
                // it.
                result.add(copy);
                from = bounds.get(i);
            }
        }
        return result;
    }

    private static QFilter copyWithRange(QFilter filter, Date from, Date to, boolean last) {
        QFilter copy;
        if (filter.isExpressValue() && CON_START_DATE.equals(filter.getValue())) {
            // 中间各段不含上限，避免与下一段重复
            copy = new QFilter(filter.getProperty(), last ? filter.getCP() : "<", to);
            if (from != null) {
                copy.and(new QFilter(filter.getProperty(), ">=", from));
            }
        } else if (filter.isExpressValue()) {
            // Other expression-valued filters are rebuilt from their text; plain ones are
            // recreated from property, comparator and value.
            copy = QFilter.of(filter.getProperty() + " " + filter.getCP() + " " + filter.getValue());
        } else {
            copy = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
        }
        // Nested conditions are copied recursively with the same segment and keep their AND or OR
        // joins, so a con_startdate deep in the tree is replaced too.
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter nestCopy = copyWithRange(nest.getFilter(), from, to, last);
            if ("AND".equals(nest.getOp())) {
                copy.and(nestCopy);
            } else {
                copy.or(nestCopy);
            }
        }
        return copy;
    }

    /**
     * 按期间拆分（公式含 balanceperiod）时，从最早日期所在年度到当前期间年度每年一组：
     * "期间.periodyear = 年度" 且原条件；不拆分时只有原条件
     */
    public static Set<QFilter> getSplitPeriodFilter(Boolean needSplitPeriod, QFilter billFilter, SysParam sysParam,
                                                    int periodYear, int periodNumber) {
        Set<QFilter> result = new LinkedHashSet<>(8);
        // Without a periodyear property, the filter is returned unsplit.
        String yearProp = billFilter == null ? null : findYearProperty(billFilter);
        if (!Boolean.TRUE.equals(needSplitPeriod) || yearProp == null || sysParam == null || sysParam.getMinDate() == null) {
            // When billFilter is null, the unsplit set holds a single null.
            result.add(billFilter);
            return result;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(sysParam.getMinDate());
        // Example: a minimum date in year Y-2 with periodYear Y gives three filters, for Y-2, Y-1
        // and Y. A minimum year after periodYear still gives one filter, for periodYear.
        for (int year = Math.min(cal.get(Calendar.YEAR), periodYear); year <= periodYear; year++) {
            result.add(new QFilter(yearProp, "=", year).and(billFilter));
        }
        logger.info("按期间拆分查询至{}年第{}期，共{}组", periodYear, periodNumber, result.size());
        return result;
    }

    private static String findYearProperty(QFilter filter) {
        // Checks the filter itself, then each filter from getNests(true) without recursing
        // further, matching any property that ends in periodyear.
        if (filter.getProperty() != null && filter.getProperty().endsWith("periodyear")) {
            return filter.getProperty();
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            String prop = nest.getFilter().getProperty();
            if (prop != null && prop.endsWith("periodyear")) {
                return prop;
            }
        }
        return null;
    }

    /**
     * 函数字段取出的大批量id：含 tmpBaseDataId_ 的条件（item2）值为 [标记, id...]，
     * 换成"字段 in (id...)"；没有此类条件时返回 null
     */
    public static QFilter getPkTableFilter(Tuple<QFilter, QFilter> specialFilter, List<QFilter> assFilterList,
                                           MainEntityType mainEntityType) {
        // Returns null when there is no special filter or its second item is absent.
        if (specialFilter == null || specialFilter.item2 == null) {
            return null;
        }
        QFilter filter = specialFilter.item2;
        Set<Object> ids = new LinkedHashSet<>(16);
        // The value must be a List, or the cast throws ClassCastException. Example:
        // [tmpBaseDataId_x, 5, 7] becomes a filter on the same property and comparator with the
        // values 5 and 7, and the LinkedHashSet keeps their order and drops repeats.
        for (Object value : (List<?>) filter.getValue()) {
            if (!String.valueOf(value).startsWith(PK_TABLE_MARK)) {
                ids.add(value);
            }
        }
        return new QFilter(filter.getProperty(), filter.getCP(), ids);
    }

    /**
     * 分库提示：告诉平台本次查询落在哪些组织和日期范围；宿主未分库时只记录
     */
    public static void createAndSetShardingHintContext(String entityKey, Set<Long> orgIds, Date beginDate, Date endDate) {
        logger.info("sharding hint: entity={}, orgs={}, date={}~{}", entityKey, orgIds, beginDate, endDate);
    }
}
