package kd.fi.frm.common.relation;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.bitset.LongBitSet;

/**
 * 单据与凭证的关联关系服务
 */
public interface IRelationService {

    /**
     * 返回单据与凭证的关联行：entity（单据实体）、voucherid、sourcebillid（单据id）。
     * vchIds 非空时只返回这些凭证的关联。
     */
    DataSet getRelation(RelationParam param, LongBitSet billIds, Set<Long> vchIds);
}
