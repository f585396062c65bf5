/* Stand-in for the ledger app's report services that a frm_rpt_app config names: account balance, assist balance and voucher detail, computed from the store's gl_balance and gl_voucher rows. */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * A balance row is {accounts as {id} arrays, {currency}, {begin, debit, credit, end}, -, -, -, -, assist group ids,
 * {value id} per assist slot}; a voucher row is {{account}, voucher id, number, type name, dc ("2" debit, "1" credit),
 * amount}. Each method takes the caller's parameter map.
 */
public class GlReportService {

    /** 科目余额表: one row per currency over the accounts and their sub-accounts. */
    public List<Object[]> accountBalance(Map<String, Object> param) {
        return balance(param, Collections.emptyMap());
    }

    /** 核算维度余额表: one row per currency and assist values; "assists" maps an assist key to its slot. */
    @SuppressWarnings("unchecked")
    public List<Object[]> assistBalance(Map<String, Object> param) {
        return balance(param, (Map<String, Integer>) param.get("assists"));
    }

    /**
     * The period's row gives its four amounts; an earlier row still open in the period gives its end as begin and end.
     * Original-currency amounts are filtered by "currency"; local amounts ("currencyType" 2) are all tagged with it.
     * A balance direction other than EMPTY turns begin and end into balances in that direction.
     */
    @SuppressWarnings("unchecked")
    private List<Object[]> balance(Map<String, Object> param, Map<String, Integer> assists) {
        Long period = (Long) param.get("period");
        boolean local = "2".equals(param.get("currencyType"));
        Object currency = param.get("currency");
        Collection<Object> currencies = currency instanceof Collection ? (Collection<Object>) currency
                : currency == null ? null : Collections.singleton(currency);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", param.get("org")));
        filters.add(new QFilter("booktype", "=", param.get("bookType")));
        filters.add(new QFilter("accounttable", "=", param.get("accountTable")));
        filters.add(new QFilter("account", "in", subAccounts((Collection<Object>) param.get("accounts"))));
        filters.add(new QFilter("period", "<=", period));
        filters.add(new QFilter("endperiod", ">", period));
        if (!local && currencies != null) {
            filters.add(new QFilter("currency", "in", currencies));
        }
        String amt = local ? "local" : "for";
        List<DynamicObject> rows = QueryServiceHelper.query("gl_balance", "period,account,currency,assgrp,assgrp.value assvals,begin"
                + amt + " b,debit" + amt + " d,credit" + amt + " c,end" + amt + " e", filters.toArray(new QFilter[0]));

        Set<String> flexIds = new HashSet<>();
        for (DynamicObject row : rows) {
            flexIds.addAll(dims(row).keySet());
        }
        Map<String, String> flexKeys = ReconciliationUtil.getFlexMap(flexIds, flexIds);
        Map<String, Set<Long>> range = (Map<String, Set<Long>>) param.get("assistIdFilter");
        BalanceDcEnum balanceDc = (BalanceDcEnum) param.get("balanceDc");
        BigDecimal sign = balanceDc == null || balanceDc == BalanceDcEnum.EMPTY ? BigDecimal.ONE : new BigDecimal(balanceDc.getValue());

        Map<String, Object[]> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            JSONObject dims = dims(row);
            if (range != null && range.entrySet().stream().anyMatch(r -> !r.getValue().contains(dims.getLongValue(r.getKey())))) {
                continue;
            }
            Map<String, Long> values = new LinkedHashMap<>();
            dims.keySet().forEach(flexId -> values.put(flexKeys.get(flexId), dims.getLong(flexId)));
            Object[] slots = new Object[8];
            boolean empty = true;
            for (Map.Entry<String, Integer> assist : assists.entrySet()) {
                Long value = values.get(assist.getKey());
                slots[assist.getValue()] = new Object[]{value};
                empty &= value == null;
            }
            if (empty && Boolean.TRUE.equals(param.get("ignoreEmpty"))) {
                continue;
            }
            Long cur = local ? (Long) currencies.iterator().next() : row.getLong("currency");
            Object[] group = groups.computeIfAbsent(cur + Arrays.deepToString(slots), k -> new Object[]{new LinkedHashSet<Object>(), new Object[]{cur},
                    new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO}, null, null, null, null,
                    new LinkedHashSet<Object>(), slots});
            boolean current = period.equals(row.getLong("period"));
            BigDecimal[] sums = (BigDecimal[]) group[2];
            BigDecimal end = row.getBigDecimal("e").multiply(sign);
            sums[0] = sums[0].add(current ? row.getBigDecimal("b").multiply(sign) : end);
            sums[1] = sums[1].add(current ? row.getBigDecimal("d") : BigDecimal.ZERO);
            sums[2] = sums[2].add(current ? row.getBigDecimal("c") : BigDecimal.ZERO);
            sums[3] = sums[3].add(end);
            ((Set<Object>) group[0]).add(row.getLong("account"));
            ((Set<Object>) group[7]).add(row.getLong("assgrp"));
        }
        List<Object[]> result = new ArrayList<>(groups.size());
        for (Object[] group : groups.values()) {
            group[0] = ((Set<Object>) group[0]).stream().map(a -> new Object[]{a}).toArray();
            group[7] = String.join(",", ((Set<Object>) group[7]).stream().map(String::valueOf).toArray(String[]::new));
            result.add(group);
        }
        return result;
    }

    /** 明细分类账: the voucher lines of the period on the accounts, of the currency and assist groups when given; "amountType" 1 keeps debit lines, 2 credit lines. */
    @SuppressWarnings("unchecked")
    public List<Object[]> voucherDetail(Map<String, Object> param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", param.get("org")));
        filters.add(new QFilter("booktype", "=", param.get("bookType")));
        filters.add(new QFilter("period", "=", param.get("period")));
        filters.add(new QFilter("entries.account", "in", subAccounts((Collection<Object>) param.get("accounts"))));
        if (param.get("currency") != null) {
            filters.add(new QFilter("entries.currency", "=", param.get("currency")));
        }
        Collection<Object> assgrps = (Collection<Object>) param.get("assgrp");
        if (assgrps != null && !assgrps.isEmpty()) {
            filters.add(new QFilter("entries.assgrp", "in", assgrps));
        }
        String amountType = (String) param.get("amountType");
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject line : QueryServiceHelper.query("gl_voucher", "id,billno,vouchertype.name type,entries.account account,"
                + "entries.debitlocal debit,entries.creditlocal credit", filters.toArray(new QFilter[0]))) {
            boolean debit = line.getBigDecimal("debit").signum() != 0;
            if (!("1".equals(amountType) && !debit || "2".equals(amountType) && debit)) {
                result.add(new Object[]{new Object[]{line.getLong("account")}, line.getLong("id"), line.getString("billno"),
                        line.getString("type"), debit ? "2" : "1", debit ? line.getBigDecimal("debit") : line.getBigDecimal("credit")});
            }
        }
        return result;
    }

    private static JSONObject dims(DynamicObject row) {
        String value = row.getString("assvals");
        return value == null || value.isEmpty() ? new JSONObject() : JSON.parseObject(value);
    }

    /** The accounts and all their sub-accounts. */
    private static Set<Object> subAccounts(Collection<Object> accounts) {
        Set<Object> all = new HashSet<>(accounts);
        for (Set<Object> level = new HashSet<>(accounts); !level.isEmpty(); ) {
            Set<Object> next = new HashSet<>();
            for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id", new QFilter[]{new QFilter("parent", "in", level)})) {
                if (all.add(acct.getLong("id"))) {
                    next.add(acct.getLong("id"));
                }
            }
            level = next;
        }
        return all;
    }
}
