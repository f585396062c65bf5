/*
 * Scans reconciliation detail rows and returns the ids of bank or cash journal lines and vouchers
 * whose direction and amount agree with each other. Rows tied only to a voucher and rows tied only
 * to a bill are split apart, and each id gets a "direction_amount" string in one shared map. For
 * each journal entity, journals are linked to vouchers through their source bill, the BOTP bill
 * tracker and the DAP voucher tracker. Matches are then tried in a fixed order: signed totals per
 * source bill, exact one-to-one, one journal to many vouchers, and many journals to one voucher.
 * Each stage skips ids that earlier stages already added to the result.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.DetailDcEnum;

/**
 * 1 在对账执行过程中，找出对账关系
 * 2 再通过关联关系根据相同的金额的对账释放单数据（过滤掉两边单据都是已对账的情况）
 */
public class ReconDetailRelationRepair {

    /**
     * 找出金额和方向能对应上的日记账与凭证
     *
     * @param resultList 对账明细行
     * @return 可忽略的单据id和凭证id
     */
    public static Set<Long> execute(List<Row> resultList) {
        Set<Long> ignoreIdSet = new HashSet<>();
        // A null or empty input yields an empty set without querying anything.
        if (resultList == null || resultList.isEmpty()) {
            return ignoreIdSet;
        }
        // 存储银行日记账，现金日记账数据，对账后单据id ，entity来区分哪边额
        Map<String, Set<Object>> billIdMap = new HashMap(100);
        // 存储财务凭证id
        Set<Long> vchIDSet = new HashSet<>();
        // 存储金额
        Map<String, String> amountMap = new HashMap<>();

        Row item = null;
        for (int i = 0; i < resultList.size(); i++) {
            Object billId = null;
            Object billentity = null;
            String vchid = null;
            Object billamount = null;
            Object bizdc = null;
            Object glamt = null;
            Object dc = null;
            item = resultList.get(i);
            billId = item.get("billid");
            billentity = item.get("billentity");
            vchid = item.getString("vchid");
            billamount = item.get("billamount");
            bizdc = item.get("bizdc");
            glamt = item.get("glamount");
            dc = item.get("vchdc");
            // A row is voucher-only when vchid parses to a nonzero id and billid is null or zero;
            // rows carrying both nonzero ids are already paired and add nothing. Any row whose
            // vchid is null, empty or zero is treated as bill-only.
            if (vchid != null && !StringUtils.isEmpty(vchid)
                    && Long.parseLong(vchid) != 0) {//如果凭证id不为0，说点单据id为0，单向关联
                if (billId == null || Long.parseLong(String.valueOf(billId)) == 0) {
                    vchIDSet.add(Long.parseLong(vchid));
                    // Stored as "direction_amount"; later code splits on "_" and reads index 0 as
                    // direction and index 1 as amount.
                    amountMap.put(vchid + "", dc + "_" + glamt);
                }
            } else {//单据单向关联
                // Bill ids are grouped by entity so each journal type gets its own query below.
                billIdMap.computeIfAbsent(billentity.toString(), b -> new HashSet(16)).add(billId);
                amountMap.put(billId + "", bizdc + "_" + billamount);
            }
        }
        // With no voucher-only rows there is nothing for a journal to pair with.
        if (vchIDSet.size() == 0) {
            return ignoreIdSet;
        }
        for (Map.Entry<String, Set<Object>> billIds : billIdMap.entrySet()) {
            String entityKey = billIds.getKey();
            // 只处理银行日记账和现金日记账
            if (!"cas_bankjournal".equals(entityKey) && !"cas_cashjournal".equals(entityKey)) {
                continue;
            }

            // 源头单据id与日记账id
            Map<String, Set<Long>> midbillIdMap = new HashMap<>();
            // 释放单与财务凭证一对多
            Map<String, Set<Long>> midVchIdMap = new HashMap<>();
            // 释放单与源头单据一对一
            Map<Long, Long> id2BillId = new HashMap<>(billIds.getValue().size());
            // 根据释放单id，查对账日志id（释放单id，源头单据id）
            DataSet billDataSet = QueryServiceHelper.queryDataSet("frm", entityKey, "id,sourcebillid",
                    new QFilter("id", "in", billIds.getValue()).toArray(), "");
            // The loop reads a copy, leaving billDataSet available for the join that builds
            // relationDs.
            DataSet tmpSet = billDataSet.copy();
            // 查值
            while (tmpSet.hasNext()) {
                Row row = tmpSet.next();
                // Keyed by source bill, so when several journals share one source bill only the
                // last journal id is kept. Only the key set and the empty check use this map;
                // midbillIdMap keeps every journal id.
                id2BillId.put(row.getLong("sourcebillid"), row.getLong("id"));
                midbillIdMap.computeIfAbsent(row.getString("sourcebillid"), b -> new HashSet(4)).add(row.getLong("id"));
            }
            if (id2BillId.size() == 0) {
                // Only the two datasets opened so far exist on this path, so only they are closed.
                IOUtils.closeAll(tmpSet, billDataSet);
                continue;
            }
            // 根据源头单据查分录关联数据
            SqlBuilder sbd = new SqlBuilder();
            // Fetches tracker rows whose ftbillid is one of the journals' source bills, together
            // with the fsbillid each is linked from.
            sbd.append("select fsbillid,ftbillid from T_BOTP_BillTracker where ")
                    .appendIn("ftbillid", id2BillId.keySet().toArray(new Long[0]));
            DataSet srcBillIdSet = DB.queryDataSet("frm_botp", DBRoute.of("sys"), sbd);
            // 根据财务凭证id反查分录关联数据
            SqlBuilder dapSB = new SqlBuilder();
            // Fetches the DAP rows for the voucher-only vouchers. fsourcebillid is aliased to ssid
            // so it can be joined to fsbillid.
            dapSB.append("select fsourcebillid ssid,fvoucherid from t_ai_daptracker where ")
                    .appendIn("fvoucherid", vchIDSet.toArray(new Long[0]));
            DataSet dapDataSet = DB.queryDataSet("frm_dap", DBRoute.of("fi"), dapSB);
            // 连起来
            DataSet ssDataSet = srcBillIdSet.join(dapDataSet, JoinType.LEFT).
                    on("fsbillid", "ssid").select(new String[]{"ftbillid", "fvoucherid"}).finish();
            // ssDataSet pairs a journal source bill (ftbillid) with every voucher whose DAP source
            // equals that bill's fsbillid. Because the join is a left join, tracker rows without a
            // voucher give a null fvoucherid, and the totals loop below skips these.
            DataSet more2moreDataSet = ssDataSet.copy();
            // 查值
            while (more2moreDataSet.hasNext()) {
                Row row = more2moreDataSet.next();
                midVchIdMap.computeIfAbsent(row.getString("ftbillid"), b -> new HashSet(4)).add(row.getLong("fvoucherid"));
            }

            //过滤掉两边都已经对账的数据
            // 汇总释放单金额
            Map<String, BigDecimal> moreBizTotal = new HashMap<>();
            for (Map.Entry<String, Set<Long>> entry : midbillIdMap.entrySet()) {
                for (Long billId : entry.getValue()) {
                    if (billId == null) continue;
                    // Every id here came back from the query filtered by billIds, and each of
                    // those ids was put in amountMap, so the lookup has an entry.
                    String[] amountStr = amountMap.get(billId.toString()).split("_");
                    BigDecimal eachAmount = new BigDecimal(amountStr[1]);
                    // 贷方取负数，借贷方向相反的金额不会汇总成一致
                    if (String.valueOf(DetailDcEnum.CREDIT.getValue()).equals(amountStr[0])) eachAmount = eachAmount.negate();
                    BigDecimal amount = moreBizTotal.get(entry.getKey());
                    if (amount == null) amount = BigDecimal.ZERO;
                    amount = amount.add(eachAmount);
                    moreBizTotal.put(entry.getKey(), amount);
                }
            }
            // 汇总凭证金额
            Map<String, BigDecimal> moreGLTotal = new HashMap<>();
            for (Map.Entry<String, Set<Long>> entry : midVchIdMap.entrySet()) {
                for (Long vchId : entry.getValue()) {
                    // Skips the null ids from the left join, and skips voucher ids that were not
                    // voucher-only rows, since those have no amountMap entry.
                    if (vchId == null || amountMap.get(vchId.toString()) == null) continue;
                    String[] amountStr = amountMap.get(vchId.toString()).split("_");
                    BigDecimal eachAmount = new BigDecimal(amountStr[1]);
                    // 贷方取负数，借贷方向相反的金额不会汇总成一致
                    if (String.valueOf(DetailDcEnum.CREDIT.getValue()).equals(amountStr[0])) eachAmount = eachAmount.negate();
                    BigDecimal amount = moreGLTotal.get(entry.getKey());
                    if (amount == null) amount = BigDecimal.ZERO;
                    amount = amount.add(eachAmount);
                    moreGLTotal.put(entry.getKey(), amount);
                }
            }
            // 两边值相同的，加到排除集合里
            for (Map.Entry<String, BigDecimal> entry : moreBizTotal.entrySet()) {
                BigDecimal glVal = moreGLTotal.get(entry.getKey());
                // These per-source totals add debits and subtract credits, so direction counts.
                // Example: debit journals of 40 and 60 from one source bill against one debit
                // voucher of 100 give 100 = 100, so all three ids are ignored; against a credit
                // voucher of 100 the totals are 100 and -100 and do not match.
                if (glVal != null && entry.getValue().compareTo(glVal) == 0) {
                    // Both maps use the same source bill id as key, so the journals and the
                    // vouchers taken here belong to the same source bill.
                    Set<Long> bizIds = midbillIdMap.get(entry.getKey());
                    ignoreIdSet.addAll(bizIds);
                    Set<Long> vchIds = midVchIdMap.get(entry.getKey());
                    ignoreIdSet.addAll(vchIds);
                }
            }

            // 释放单与财务凭证一一匹配，通过金额和方向一致
            DataSet relationDs = billDataSet.leftJoin(ssDataSet).
                    on("sourcebillid", "ftbillid").select(new String[]{"id", "fvoucherid"}).finish();

            // relationDs pairs each journal id with each voucher reached through its source bill.
            // A journal with no such voucher gets a null fvoucherid.
            DataSet one2one = relationDs.copy();
            // 查值
            while (one2one.hasNext()) {
                Row row = one2one.next();
                // This and the later stages skip ids already in ignoreIdSet. That stops a journal
                // or voucher settled by an earlier stage from being matched a second time.
                if (ignoreIdSet.contains(row.getLong("id"))
                        || ignoreIdSet.contains(row.getLong("fvoucherid"))) {
                    continue;
                }
                String bizAmount = amountMap.get(row.getString("id"));
                String glAmount = amountMap.get(row.getString("fvoucherid"));
                // The raw "direction_amount" strings are compared, not numbers. Both direction and
                // amount text must be identical, so amount text 100.00 does not equal 100.0.
                if (bizAmount != null && bizAmount.equals(glAmount)) {
                    ignoreIdSet.add(row.getLong("id"));
                    ignoreIdSet.add(row.getLong("fvoucherid"));
                }
            }

            //释放单与财务凭证一对多，通过金额和方向汇总一致
            DataSet one2more = relationDs.copy();
            Map<String, Set<String>> one2MoreMap = new HashMap<>();
            // 查值
            while (one2more.hasNext()) {
                Row row = one2more.next();
                if (ignoreIdSet.contains(row.getLong("id"))
                        || ignoreIdSet.contains(row.getLong("fvoucherid"))) {
                    continue;
                }
                // Leftover pairs are grouped by journal id, giving each journal its set of
                // still-unmatched vouchers.
                one2MoreMap.computeIfAbsent(row.getString("id"), b -> new HashSet(16)).add(row.getString("fvoucherid"));
            }

            String[] bizAmount;
            String bizDC;
            BigDecimal bizTotal;
            BigDecimal glTotal;
            // 业务单据金额和，凭证对应金额和，两者相等的抠出来
            for (Map.Entry<String, Set<String>> entry : one2MoreMap.entrySet()) {
                if (amountMap.get(entry.getKey()) == null) continue;
                bizAmount = amountMap.get(entry.getKey()).split("_");
                bizDC = bizAmount[0];
                bizTotal = new BigDecimal(bizAmount[1]);
                glTotal = BigDecimal.ZERO;
                Set<Long> glBalanceIds = new HashSet(entry.getValue().size());
                for (String vchId : entry.getValue()) {
                    if (amountMap.get(vchId) == null) continue;
                    String[] glAmount = amountMap.get(vchId).split("_");
                    String glDC = glAmount[0];
                    // A voucher whose direction differs from the journal's is left out of the
                    // total and is not added to the result.
                    if (!bizDC.equals(glDC)) continue;
                    glTotal = glTotal.add(new BigDecimal(glAmount[1]));
                    glBalanceIds.add(Long.parseLong(vchId));
                }
                // For example, a journal of 100 against same-direction vouchers of 30 and 70 gives
                // 100 = 100, so all three ids are ignored. A journal of zero with no
                // same-direction voucher also equals the zero total and is ignored on its own.
                if (bizTotal.compareTo(glTotal) == 0) {
                    ignoreIdSet.add(Long.parseLong(entry.getKey()));
                    ignoreIdSet.addAll(glBalanceIds);
                }
            }

            //释放单与财务凭证多对一，通过金额和方向汇总一致
            DataSet more2one = relationDs.copy();
            Map<String, Set<String>> more2oneMap = new HashMap<>();
            // 查值
            while (more2one.hasNext()) {
                Row row = more2one.next();
                if (ignoreIdSet.contains(row.getLong("id"))
                        || ignoreIdSet.contains(row.getLong("fvoucherid"))) {
                    continue;
                }
                // Grouped by voucher here: the key is a voucher id, the inner loop's billId holds
                // journal ids, and bizAmount holds the voucher's amount.
                more2oneMap.computeIfAbsent(row.getString("fvoucherid"), b -> new HashSet(16)).add(row.getString("id"));
            }

            BigDecimal bizTotalMore;
            BigDecimal glTotalMore;
            String bizDCMore;
            for (Map.Entry<String, Set<String>> entry : more2oneMap.entrySet()) {
                if (amountMap.get(entry.getKey()) == null) continue;
                bizAmount = amountMap.get(entry.getKey()).split("_");
                String glDC = bizAmount[0];
                glTotalMore = new BigDecimal(bizAmount[1]);
                bizTotalMore = BigDecimal.ZERO;
                Set<Long> bizBalanceIds = new HashSet(entry.getValue().size());
                for (String billId : entry.getValue()) {
                    if (amountMap.get(billId) == null) continue;
                    String[] billAmount = amountMap.get(billId).split("_");
                    bizDCMore = billAmount[0];
                    // Only journals whose direction matches the voucher's are summed and
                    // collected.
                    if (!glDC.equals(bizDCMore)) continue;
                    bizTotalMore = bizTotalMore.add(new BigDecimal(billAmount[1]));
                    bizBalanceIds.add(Long.parseLong(billId));
                }
                // For example, a voucher of 100 against same-direction journals of 40 and 60 gives
                // 100 = 100, so the voucher and both journals are ignored.
                if (glTotalMore.compareTo(bizTotalMore) == 0) {
                    ignoreIdSet.add(Long.parseLong(entry.getKey()));
                    ignoreIdSet.addAll(bizBalanceIds);
                }
            }
            // Closes every dataset opened for this entity before moving on to the next one.
            IOUtils.closeAll(more2one, one2more, one2one, relationDs, more2moreDataSet, ssDataSet, dapDataSet,
                    srcBillIdSet, tmpSet, billDataSet);
        }
        // The set mixes journal ids and voucher ids in one collection.
        return ignoreIdSet;
    }
}
