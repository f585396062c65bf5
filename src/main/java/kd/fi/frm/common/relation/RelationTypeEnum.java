package kd.fi.frm.common.relation;

/**
 * 单据与凭证的关联方式
 */
public enum RelationTypeEnum {
    /** 单据自身生成凭证：凭证追踪记录（t_ai_daptracker）中以单据id为源单 */
    DAP,
    /** 日记账的凭证由其来源单据（及来源单据在单据追踪中的上游单据）生成 */
    CAS
}
