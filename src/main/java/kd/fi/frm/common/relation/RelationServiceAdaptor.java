/*
 * Chooses how bills are linked to vouchers and hands the query to the matching relation service.
 * getRelationService first fills in a missing relation type on the parameter, so the call changes
 * the parameter and later calls skip that lookup. getRelation then delegates to the chosen
 * service. getReverRelation separately gathers the vouchers that take part in reversal pairs.
 */
package kd.fi.frm.common.relation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;

/**
 * 按单据实体和关联方式选择关联关系服务
 */
public class RelationServiceAdaptor {

    /** 出纳日记账 */
    public static boolean isCAS(String entity) {
        return "cas_cashjournal".equals(entity) || "cas_bankjournal".equals(entity);
    }

    /** 参数未定关联方式时按实体定：日记账由 CASService 按业务组织定，其余单据按凭证追踪 */
    public static IRelationService getRelationService(FrmLogger frmLogger, RelationParam param) {
        // When the type is unset, journal entities ask a CASService for the type from the business
        // orgs. A new CASService is built below if the result is not DAP.
        if (param.getRelationType() == null) {
            param.setRelationType(isCAS(param.getSourceEntity())
                    ? new CASService(frmLogger, param).getRelationType(param.getBizOrgIds()) : RelationTypeEnum.DAP);
        }
        return RelationTypeEnum.DAP == param.getRelationType() ? new DaptrackerService(frmLogger)
                : new CASService(frmLogger, param);
    }

    public static DataSet getRelation(RelationParam param, FrmLogger frmLogger, LongBitSet billIds, Set<Long> vchIds) {
        return getRelationService(frmLogger, param).getRelation(param, billIds, vchIds);
    }

    /**
     * 存在冲销关系的凭证：冲销凭证（来源单据为凭证）及被它冲销的凭证
     *
     * @param vchFilters 凭证范围（组织、科目、期间等）
     */
    public static Set<Long> getReverRelation(FrmLogger frmLogger, List<QFilter> vchFilters) {
        // Copied so that adding the voucher-source condition leaves the caller's list unchanged.
        List<QFilter> filters = new ArrayList<>(vchFilters);
        filters.add(new QFilter("sourcebilltype", "=", "gl_voucher"));
        DataSet reverse = QueryServiceHelper.queryDataSet(RelationServiceAdaptor.class.getName(), "gl_voucher",
                "id,sourcebill", filters.toArray(new QFilter[0]), null);
        Set<Long> vchIds = new HashSet<>(16);
        // The reversing voucher and its source both go into one set, so a voucher that both
        // reverses and is reversed appears once.
        for (Row row : reverse) {
            vchIds.add(row.getLong("id"));
            vchIds.add(row.getLong("sourcebill"));
        }
        frmLogger.log("reverse vouchers: " + vchIds);
        return vchIds;
    }
}
