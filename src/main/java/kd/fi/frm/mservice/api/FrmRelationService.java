/*
 * Contract that returns rows linking bills to vouchers as a DataSet, chosen by a parameter map.
 */
package kd.fi.frm.mservice.api;

import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 单据与凭证关联关系服务
 */
public interface FrmRelationService {

    DataSet getRelation(Map<String, Object> paramMap);
}
