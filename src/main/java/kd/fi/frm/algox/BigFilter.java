/*
 * Finds a query condition whose value is a bigdata[entity:condition] marker, either at the top of
 * a filter or inside its nests, and rewrites filter arrays around it. Every entry point runs a
 * cheap toString check for the marker before it tries the regex. convert walks each filter tree
 * and rebuilds only the nodes whose text contains the marker. It then reattaches the converted
 * nests with their original AND or OR. Instances are created only from a successful match and are
 * read-only afterwards.
 */
package kd.fi.frm.algox;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 大数据条件：单据字段 in ('bigdata[实体:条件]')，即字段取值为该实体中满足条件的数据id。
 * 普通查询时换成 id 列表条件；算子取数时去掉该条件，改为与大数据实体按 ori_ai_bigfield 关联（只支持 and 组合）。
 */
public class BigFilter {

    /**
     * Column alias shared by two inputs: the bill input names the big property with it, and the
     * big entity input names its id with it, so the two can be joined on this column.
     */
    public static final String BIG_FIELD = "ori_ai_bigfield";
    private static final String PREFIX = "bigdata[";
    /**
     * Group 1 is the entity key and group 2 is everything up to the last closing bracket, because
     * matches() must cover the whole string and .+ is greedy. DOTALL lets the condition span
     * lines. Example: bigdata[e1:x > 0] gives entity e1 and condition x > 0.
     */
    private static final Pattern BIG_PATTERN = Pattern.compile("bigdata\\[(\\w+):(.+)\\]", Pattern.DOTALL);

    private final String bigProp;
    private final String bigEntity;
    private final String bigCondition;

    private BigFilter(String bigProp, Matcher m) {
        this.bigProp = bigProp;
        this.bigEntity = m.group(1);
        this.bigCondition = m.group(2);
    }

    /** 条件组中的第一个大数据条件，没有时为 null */
    public static BigFilter of(QFilter[] filters) {
        for (QFilter filter : filters) {
            if (filter == null || !filter.toString().contains(PREFIX)) {
                continue;
            }
            Matcher m = match(filter);
            if (m != null) {
                return new BigFilter(filter.getProperty(), m);
            }
            // Nests are checked only when the top node itself does not match, and the first
            // matching nest wins.
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                m = match(nest.getFilter());
                if (m != null) {
                    return new BigFilter(nest.getFilter().getProperty(), m);
                }
            }
        }
        return null;
    }

    /** 大数据条件换成按大数据实体查出的 id 列表条件 */
    public static QFilter[] getNormalQFilter(QFilter[] filters) {
        return convert(filters, true);
    }

    /** 去掉大数据条件（换成恒真条件）后的其余条件 */
    public static QFilter[] getOtherQFilter(QFilter[] filters) {
        return convert(filters, false);
    }

    public String getBigProp() {
        return bigProp;
    }

    public String getBigEntity() {
        return bigEntity;
    }

    public QFilter getBigQFilter() {
        // Parses the stored condition text again on each call, so every caller gets its own filter
        // object.
        return QFilter.of(bigCondition);
    }

    private static QFilter[] convert(QFilter[] filters, boolean toIds) {
        QFilter[] result = new QFilter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            result[i] = convert(filters[i], toIds);
        }
        return result;
    }

    // 含大数据条件的节点重建，不含的原样保留
    private static QFilter convert(QFilter filter, boolean toIds) {
        if (filter == null || !filter.toString().contains(PREFIX)) {
            return filter;
        }
        Matcher m = match(filter);
        QFilter result;
        if (m == null) {
            // The node's own condition is not the marker, so it is copied through serialization
            // and the copied nests are dropped. The converted nests can then be reattached below
            // without touching the original filter.
            result = QFilter.fromSerializedString(filter.toSerializedString());
            result.clearNests();
        } else if (toIds) {
            // Keeps the same property and compare operator, with the marker replaced by the set of
            // ids read from the big entity.
            result = new QFilter(filter.getProperty(), filter.getCP(), new BigFilter(filter.getProperty(), m).queryIds());
        } else {
            // Always-true placeholder; under AND it leaves the other conditions unchanged.
            result = QFilter.of("1 = 1");
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            QFilter child = convert(nest.getFilter(), toIds);
            if ("AND".equals(nest.getOp())) {
                result.and(child);
            } else {
                result.or(child);
            }
        }
        return result;
    }

    private Set<Long> queryIds() {
        // Uses a set, so ids repeated in the query result appear only once in the condition.
        Set<Long> ids = new HashSet<>(1024);
        for (DynamicObject row : QueryServiceHelper.query(bigEntity, "id", new QFilter[]{getBigQFilter()})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    // 条件值（或 in 列表中唯一的值）为 bigdata[实体:条件]
    private static Matcher match(QFilter filter) {
        Object value = filter.getValue();
        // An in-list with exactly one element is unwrapped, so in ('bigdata[...]') matches; lists
        // with two or more elements never do.
        if (value instanceof Collection && ((Collection<?>) value).size() == 1) {
            value = ((Collection<?>) value).iterator().next();
        }
        if (!(value instanceof String)) {
            return null;
        }
        Matcher m = BIG_PATTERN.matcher((String) value);
        return m.matches() ? m : null;
    }
}
