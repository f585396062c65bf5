/*
 * Expands the formulas of a rule's common filter before its data is queried. Each basedata(entity,
 * condition) call becomes an id list, and each balanceperiod(field) becomes a period comparison.
 * handleRuleFunction runs first for a task and batch: it queries each call's ids and stores them
 * in the frm app cache. dealLeafFormular reads that cache later, queries directly when previewing
 * or on a cache miss, and can turn one expression into several. getFieldName adds entry paths in
 * front of field names.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 通用设置过滤公式的解析：字段路径、余额期间 balanceperiod(期间字段)、功能字段 basedata(实体, 条件)
 */
public class CommonFilterAnalyseUtil {

    private static final Log logger = LogFactory.getLog(CommonFilterAnalyseUtil.class);
    private static final String FUNCTION = "basedata(";
    /**
     * Prefix of the quoted marker that goes first in an oversize id list when functionEnable is
     * set.
     */
    private static final String PK_TABLE_MARK = "tmpBaseDataId_";
    /**
     * Captures the field path inside balanceperiod(...) and allows spaces around it, so
     * "balanceperiod( a.period )" captures "a.period".
     */
    private static final Pattern BALANCE_PERIOD = Pattern.compile("balanceperiod\\(\\s*([\\w.]+)\\s*\\)");

    /**
     * 预取规则分录通用设置中功能字段的基础资料id，按任务、规则分录缓存
     */
    public static void handleRuleFunction(ReconciliationParamModel paramModel, DynamicObjectCollection ruleRows,
                                          Map<Object, DynamicObject> commonFilterMap, String periodConfig) {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        IAppCache cache = AppCache.get("frm");
        for (DynamicObject row : ruleRows) {
            // The map must hold the common filter for every row's commonfilter id, or the next
            // line fails.
            DynamicObject commonFilter = commonFilterMap.get(row.getLong("commonfilter"));
            // Entry values and the formula are joined with spaces into one text, so a single scan
            // finds functions in either place.
            StringBuilder text = new StringBuilder();
            for (DynamicObject filterRow : commonFilter.getDynamicObjectCollection("entryentity")) {
                text.append(filterRow.getString("value")).append(' ');
            }
            text.append(commonFilter.getString("formula"));
            for (String[] function : findFunctions(text.toString())) {
                // The key is built from the task id, batch number, rule entry id and the call's
                // full text. dealLeafFormular must build the same key from its own arguments to
                // get a hit.
                cache.put(getCacheKey(String.valueOf(taskInfo.getId()), taskInfo.getBatchNo(), row.getLong("id"), function[0]),
                        queryFunctionPk(function, taskInfo.getOrgId()));
            }
        }
        logger.info("功能字段预取完成，任务{}，期间配置{}", taskInfo.getId(), periodConfig);
    }

    /**
     * 功能字段换成 id 列表；超过 pkTableMinSize 时，启用功能字段参数的带 tmpBaseDataId_ 标记单独过滤，
     * 否则按 pkTableMinSize 分段，每段一个公式
     */
    public static List<String> dealLeafFormular(BizDataSourceConfig cfg, String expression, BizDataParam param, boolean previewMode,
                                                String taskId, String batchNo, int pkTableMinSize, boolean functionEnable,
                                                ReconciliationParamModel paramModel) {
        // Starts from the single input expression. Each function found replaces every current
        // expression with its variants, so the count multiplies.
        List<String> expressions = new ArrayList<>(1);
        expressions.add(expression);
        for (String[] function : findFunctions(expression)) {
            // Preview runs skip the cache and always query. Other runs also query when the cache
            // has no entry.
            Set<?> cached = previewMode ? null
                    : AppCache.get("frm").get(getCacheKey(taskId, batchNo, cfg.getRuleEntryId(), function[0]), Set.class);
            // Copied into a list so the marker can be inserted at index 0 and sublists can be
            // taken.
            List<Object> ids = new ArrayList<>(cached == null ? queryFunctionPk(function, param.getAcctOrgID()) : cached);
            List<String> values = new ArrayList<>(1);
            if (ids.size() <= pkTableMinSize) {
                // At or below the limit one list is used, and no ids give "(0)", so the
                // substituted clause still has a list.
                values.add(ids.isEmpty() ? "(0)" : toList(ids));
            } else if (functionEnable) {
                // For task 7 and rule entry 5 the list becomes ('tmpBaseDataId_7_5',101,102,...).
                ids.add(0, "'" + PK_TABLE_MARK + taskId + "_" + cfg.getRuleEntryId() + "'");
                values.add(toList(ids));
            } else {
                // Without the switch, the ids are cut into chunks of pkTableMinSize, so 5 ids with
                // a size of 2 give (a,b), (c,d) and (e).
                for (int i = 0; i < ids.size(); i += pkTableMinSize) {
                    values.add(toList(ids.subList(i, Math.min(ids.size(), i + pkTableMinSize))));
                }
            }
            // Cross product: 2 expressions and 3 chunks give 6 expressions, each with this call's
            // text replaced by one chunk.
            List<String> next = new ArrayList<>(expressions.size() * values.size());
            for (String expr : expressions) {
                for (String value : values) {
                    next.add(expr.replace(function[0], value));
                }
            }
            expressions = next;
        }
        return expressions;
    }

    /** 分录、子分录上的字段前加分录路径 */
    public static String getFieldName(IDataEntityType parent, String mainEntityName, String fieldName) {
        StringBuilder path = new StringBuilder(fieldName);
        // Walks up from parent until it reaches the main entity or a type that is not an
        // EntityType, adding each name in front. For a subentry "sub" under "entryentity", the
        // field amount becomes entryentity.sub.amount.
        for (IDataEntityType type = parent; type instanceof EntityType && !mainEntityName.equals(type.getName());
             type = ((EntityType) type).getParent()) {
            path.insert(0, type.getName() + ".");
        }
        return path.toString();
    }

    /** balanceperiod(期间字段)：期间不晚于当前期间 */
    public static String dealSplitPeriodFilter(String expression, int periodYear, int periodNumber) {
        Matcher m = BALANCE_PERIOD.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String field = m.group(1);
            // With field "period", 2024 and 3 this becomes (period.periodyear < 2024 or
            // (period.periodyear = 2024 and period.periodnumber <= 3)). The captured field holds
            // only word characters and dots, so appendReplacement reads it literally.
            m.appendReplacement(sb, String.format("(%1$s.periodyear < %2$d or (%1$s.periodyear = %2$d and %1$s.periodnumber <= %3$d))",
                    field, periodYear, periodNumber));
        }
        // Adds the text after the last match; when nothing matches, the expression comes back
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /** 公式中的功能字段：{原文, 实体, 条件} */
    private static List<String[]> findFunctions(String text) {
        List<String[]> functions = new ArrayList<>(2);
        // A null text gives an empty list.
        int start = text == null ? -1 : text.indexOf(FUNCTION);
        while (start >= 0) {
            int end = start + FUNCTION.length();
            // Starts just after "basedata(" at depth 1 and counts nested brackets, so end stops
            // one past the matching ")". "basedata(x, a in (1,2))" therefore closes at its last
            // bracket. An unclosed call runs past the end of the text and throws.
            for (int depth = 1; depth > 0; end++) {
                char c = text.charAt(end);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            }
            String call = text.substring(start, end);
            // The first comma splits the entity from the condition, so the condition may hold
            // commas, but a call with no comma throws.
            String args = call.substring(FUNCTION.length(), call.length() - 1);
            int comma = args.indexOf(',');
            functions.add(new String[]{call, args.substring(0, comma).trim(), args.substring(comma + 1).trim()});
            // Scanning resumes after this call, so a "basedata(" nested inside a condition is not
            // reported on its own.
            start = text.indexOf(FUNCTION, end);
        }
        return functions;
    }

    private static Set<Long> queryFunctionPk(String[] function, Long orgId) {
        // LinkedHashSet keeps the query's order and drops duplicate ids.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject row : BaseDataServiceHelper.queryBaseData(function[1], orgId, QFilter.of(function[2]), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static String getCacheKey(String taskId, String batchNo, Long ruleEntryId, String function) {
        // For batch B1, task 7 and entry 5 the key is "frm.function.B1.7.5.basedata(...)".
        return "frm.function." + batchNo + "." + taskId + "." + ruleEntryId + "." + function;
    }

    private static String toList(List<Object> ids) {
        StringBuilder sb = new StringBuilder("(");
        for (Object id : ids) {
            // A comma goes before every item except the first, because only "(" has been written
            // when the length is 1, so [3,4] gives "(3,4)".
            sb.append(sb.length() > 1 ? "," : "").append(id);
        }
        return sb.append(')').toString();
    }
}
