/*
 * Links cashier journals to vouchers. getRelationType checks each business org's parameter to
 * choose between the voucher tracker route and the source bill route. For the source bill route,
 * getRelation maps each journal to its source bill and to that bill's upstream bills found in
 * T_BOTP_BillTracker. It then asks DaptrackerService for the vouchers of all those bills and maps
 * each voucher back to the journals, dropping duplicate journal-voucher pairs.
 */
package kd.fi.frm.common.relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.common.util.SystemParamHelper;

/**
 * 出纳日记账（现金、银行）与凭证的关联：日记账本身不生成凭证时，取其来源单据及来源单据在
 * 单据追踪（T_BOTP_BillTracker）中的上游单据生成的凭证
 */
public class CASService implements IRelationService {

    /** 出纳系统参数：日记账自身生成凭证 */
    private static final String JOURNAL_VOUCHER = "journalgenvoucher";

    private final FrmLogger frmLogger;
    /**
     * Used only to name the source entity in the relation type log line.
     */
    private final RelationParam relationParam;

    public CASService(FrmLogger frmLogger, RelationParam relationParam) {
        this.frmLogger = frmLogger;
        this.relationParam = relationParam;
    }

    /** 各业务组织的日记账都自身生成凭证时按凭证追踪关联，否则按来源单据关联 */
    public RelationTypeEnum getRelationType(Set<Long> bizOrgIds) {
        // Starts at DAP and switches to CAS at the first org whose parameter is false or unset,
        // unset falling back to "false". For example, orgs {A: true, B: false} yield CAS, and an
        // empty org set yields DAP.
        RelationTypeEnum type = RelationTypeEnum.DAP;
        for (Long orgId : bizOrgIds) {
            if (!Boolean.parseBoolean(SystemParamHelper.getStringSysParam(JOURNAL_VOUCHER, orgId, "false"))) {
                type = RelationTypeEnum.CAS;
                break;
            }
        }
        if (frmLogger != null) {
            frmLogger.log(relationParam.getSourceEntity() + " relation type: " + type);
        }
        return type;
    }

    @Override
    public DataSet getRelation(RelationParam param, LongBitSet billIds, Set<Long> vchIds) {
        // 源单id -> 由它而来的日记账
        Map<Long, Set<Long>> journals = new HashMap<>(16);
        DataSet journalSet = QueryServiceHelper.queryDataSet(CASService.class.getName(), param.getSourceEntity(),
                "id,sourcebillid", new QFilter("id", "in", MapUtil.bitSetMap2Set(billIds)).toArray(), null);
        for (Row row : journalSet) {
            // One source bill may feed several journals, so each value is a set of journal ids.
            journals.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>(4)).add(row.getLong("id"));
        }
        SqlBuilder botp = new SqlBuilder();
        // Finds tracker rows whose target is one of the journals' source bills; each row's
        // fsbillid is that bill's upstream bill.
        botp.append("select fsbillid, ftbillid from T_BOTP_BillTracker where").appendIn("ftbillid", journals.keySet().toArray());
        for (Row row : DB.queryDataSet(CASService.class.getName(), DBRoute.of("sys"), botp)) {
            Set<Long> targetJournals = journals.get(row.getLong("ftbillid"));
            // The upstream bill inherits every journal of its target bill. For example, journal J
            // from bill S plus a row U to S gives U the set {J}, so a voucher made from U is
            // traced to J. The tracker is read once, so only one upstream step is followed.
            journals.computeIfAbsent(row.getLong("fsbillid"), k -> new HashSet<>(4)).addAll(targetJournals);
        }
        LongBitSet srcBillIds = BitSetFactory.createLong();
        // The key set now holds both the direct source bills and their upstream bills.
        journals.keySet().forEach(srcBillIds::set);

        DataSetBuilder builder = Algo.create(CASService.class.getName()).createDataSetBuilder(FRMDataSetModel.getDapRelationRowMeta());
        // 同一日记账经来源单据和上游单据可得同一凭证，只留一行
        Set<String> pairs = new HashSet<>(16);
        // vchIds passes through, so a non-empty set narrows the vouchers just as in
        // DaptrackerService.
        for (Row row : new DaptrackerService(frmLogger).getRelation(param, srcBillIds, vchIds)) {
            String vchId = row.getString("voucherid");
            // Each returned sourcebillid came from srcBillIds, whose ids are all keys of journals,
            // so this lookup finds a set.
            for (Long journalId : journals.get(row.getLong("sourcebillid"))) {
                // The key joins journal and voucher ids, for example "101_9001", so each pair is
                // written once.
                if (pairs.add(journalId + "_" + vchId)) {
                    // Writes the journal id, not the source bill id, in the bill column and uses
                    // the journal entity rather than the tracker's bill type. Callers therefore
                    // see journals linked directly to vouchers.
                    builder.append(new Object[]{param.getSourceEntity(), vchId, journalId});
                }
            }
        }
        return builder.build();
    }
}
