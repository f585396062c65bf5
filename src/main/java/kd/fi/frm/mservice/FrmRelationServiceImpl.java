/*
 * Adapts a loosely typed parameter map into a RelationParam for one org, period and source entity,
 * gets an IRelationService from RelationServiceAdaptor with the caller's logger, and returns its
 * relation DataSet for the given bill and voucher IDs.
 */
package kd.fi.frm.mservice;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.relation.IRelationService;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.mservice.api.FrmRelationService;

public class FrmRelationServiceImpl implements FrmRelationService {
    @Override
    public DataSet getRelation(Map<String, Object> paramMap) {
        RelationParam relationParam = new RelationParam();

        // 1. 组织
        Long orgId = (Long) paramMap.get("org");
        // Values are cast directly, so org and period must be Long, billType a String and billIds
        // a non-null Set; a missing org puts null into this one-element set.
        Set<Long> orgIds = new HashSet<>(1);
        orgIds.add(orgId);
        relationParam.setBizOrgIds(orgIds);

        // 2. 期间
        Long period = (Long) paramMap.get("period");
        relationParam.setPeriodId(period);

        // 3. 明细类型
        String billType = (String) paramMap.get("billType");
        relationParam.setSourceEntity(billType);

        // 4. 日志对象
        FrmLogger frmLogger = (FrmLogger) paramMap.get("frmLogger");
        // Called after org, period and source entity are set, so the parameter handed to the
        // adaptor is already complete.
        IRelationService relationService = RelationServiceAdaptor.getRelationService(frmLogger, relationParam);

        // 5. 明细数据
        Set<Long> billIds = (Set<Long>) paramMap.get("billIds");
        Set<Long> vchIds = (Set<Long>) paramMap.get("vchIds");
        // Bill IDs are packed into a long bit set, while voucher IDs are passed on as the caller's
        // set.
        LongBitSet longBitSet = BitSetFactory.createLong();
        for (Long billId: billIds) {
            longBitSet.set(billId);
        }

        return relationService.getRelation(relationParam, longBitSet, vchIds);
    }
}
