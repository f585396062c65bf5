/*
 * Reads bill-to-voucher links from t_ai_daptracker on the fi database route for a set of source
 * bill ids, optionally narrowed to given vouchers. Columns are aliased to entity, voucherid and
 * sourcebillid. The result is logged when a logger is present.
 */
package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.MapUtil;

/**
 * 凭证追踪：会计平台生成凭证时记录的源单与凭证（t_ai_daptracker）
 */
public class DaptrackerService implements IRelationService {

    private final FrmLogger frmLogger;

    public DaptrackerService(FrmLogger frmLogger) {
        this.frmLogger = frmLogger;
    }

    @Override
    public DataSet getRelation(RelationParam param, LongBitSet billIds, Set<Long> vchIds) {
        SqlBuilder sql = new SqlBuilder();
        // The bill ids arrive as a bit set and are turned into a plain id array for the IN clause.
        sql.append("select fsourcebilltype entity, fvoucherid voucherid, fsourcebillid sourcebillid from t_ai_daptracker where")
                .appendIn("fsourcebillid", MapUtil.bitSetMap2Set(billIds).toArray());
        // 取数插件的调用不带凭证
        if (!CollectionUtils.isEmpty(vchIds)) {
            // Appended only for a non-empty set; with null or empty vchIds every voucher linked to
            // the bills is returned.
            sql.append("and").appendIn("fvoucherid", vchIds.toArray());
        }
        DataSet relation = DB.queryDataSet(DaptrackerService.class.getName(), DBRoute.of("fi"), sql);
        // 外部调用可不传日志对象
        if (frmLogger != null) {
            frmLogger.logDataSet("daptracker " + param.getSourceEntity(), relation);
        }
        return relation;
    }
}
