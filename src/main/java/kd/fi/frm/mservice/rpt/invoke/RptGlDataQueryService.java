/*
 * Builds parameter maps for general-ledger fetch plugins, invokes the matching micro-service
 * through InvokeUtil, and reshapes the nested Object[] rows it returns into DataSets with fixed
 * row metas. One constructor takes a summary query parameter for execute, which chooses by assist
 * type between an account-only summary and an account-plus-assist summary. The other constructor
 * takes a relation parameter and a detail type for executeForDetail, which fetches voucher detail
 * lines. Organization, book type and period are copied from whichever parameter is given. For
 * detail queries, when the config marks voucher ids as strings, the caller's two maps carry index
 * assignments for those ids across calls.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.mservice.rpt.RptApplyType;

/**
 * @desc :取数插件
 */
public class RptGlDataQueryService {
    private static final Log logger = LogFactory.getLog(RptGlDataQueryService.class);
    private Long orgId;
    private Long bookType;
    private Long periodId;
    private DynamicObject glRptConfig;
    private BaseGlDataParam dataParam;
    private RelationDataParam3 detailDataParam;
    private DetailTypeEnum detailTypeEnum;

    /**
     * Summary-query constructor: detailDataParam and detailTypeEnum stay null, so only execute
     * applies.
     */
    public RptGlDataQueryService(DynamicObject glRptConfig, BaseGlDataParam dataParam) {
        this.glRptConfig = glRptConfig;
        this.dataParam = dataParam;
        this.orgId = dataParam.getAcctOrgID();
        this.bookType = dataParam.getAcctBookTypeID();
        this.periodId = dataParam.getPeriodid();
    }

    /**
     * Detail-query constructor: dataParam stays null, so only executeForDetail applies.
     */
    public RptGlDataQueryService(DynamicObject glRptConfig, RelationDataParam3 detailDataParam, DetailTypeEnum detailTypeEnum) {
        this.glRptConfig = glRptConfig;
        this.detailDataParam = detailDataParam;
        this.orgId = detailDataParam.getAcctOrgID();
        this.bookType = detailDataParam.getAcctBookTypeID();
        this.periodId = detailDataParam.getPeriodid();
        this.detailTypeEnum = detailTypeEnum;
    }

    /**
     * Asstact and Assist both take the assist path, which casts dataParam to GLDataParam2; Acct
     * casts it to GLDataParam. Any other type, or null, returns null.
     */
    public DataSet execute() {
        AssistTypeEnum type = dataParam.getType();
        if (AssistTypeEnum.Acct == type) {
            return querySumDataOnlyAccount();
        } else if (AssistTypeEnum.Asstact == type) {
            return querySumDataWithAssist();
        } else if (AssistTypeEnum.Assist == type) {
            // 核算和辅助核算都走辅助核算取数
            return querySumDataWithAssist();
        }
        return null;
    }

    public DataSet executeForDetail(Map<Long, Object> indexVchMap, Map<Object, Long> vchIndexMap) {
        Map<String, Object> paramMap = MapUtil.newHashMap();
        paramMap.put("org", orgId);
        paramMap.put("bookType", bookType);
        paramMap.put("period", periodId);
        paramMap.put("currency", detailDataParam.getCurrency());
        paramMap.put("accounts", detailDataParam.getAccountIds());
        paramMap.put("amountType", detailTypeEnum.getValue());
        paramMap.put("assgrp", detailDataParam.getAssgrpSet());


        // Uses the enabled plugin row with apply type GL_VOUCHERDETAIL. If there is none, the list
        // is empty and the result is an empty DataSet.
        List dataList = InvokeUtil.invoke(glRptConfig.getDynamicObjectCollection("pluginentry"), RptApplyType.GL_VOUCHERDETAIL, paramMap);
        // A non-null indexVchMap selects the overload that can replace voucher ids with sequential
        // indexes. When the config's vchidtype is "2", vchIndexMap must then be non-null too.
        if (indexVchMap != null) {
            return trans2DataSet3(dataList, indexVchMap, vchIndexMap);
        } else {
            return trans2DataSet3(dataList);
        }
    }

    private DataSet querySumDataOnlyAccount() {
        GLDataParam acctDataParam = (GLDataParam) dataParam;

        // 组织参数
        Map<String, Object> paramMap = MapUtil.newHashMap();
        paramMap.put("org", orgId);
        paramMap.put("bookType", bookType);
        paramMap.put("accountbook", "");
        paramMap.put("period", periodId);
        paramMap.put("accountTable", acctDataParam.getAccountTableID());
        paramMap.put("accounts", acctDataParam.getAccountConfig().getAccountIds());
        // With local currency, currencyType is "2" and only the first element of the currency id
        // set's array is sent, so the set must not be empty. Otherwise currencyType is "1" with a
        // null currency.
        if (acctDataParam.isLocalCurrency()) {
            paramMap.put("currencyType", "2");
            paramMap.put("currency", acctDataParam.getCurrencyIds().toArray()[0]);
            paramMap.put("specialCurrency", null);
        } else {
            paramMap.put("currencyType", "1");
            paramMap.put("currency", null);
            paramMap.put("specialCurrency", null);
        }
        paramMap.put("balanceDc", acctDataParam.getBalanceDc());

        List dataList = InvokeUtil.invoke(glRptConfig.getDynamicObjectCollection("pluginentry"), RptApplyType.GL_ACCTSUMMARY, paramMap);

        return trans2DataSet1(dataList);
    }

    // 带辅助核算的取数
    public DataSet querySumDataWithAssist() {
        GLDataParam2 assistDataParam = (GLDataParam2) dataParam;

        // 组织参数
        Map<String, Object> paramMap = MapUtil.newHashMap();
        paramMap.put("org", orgId);
        paramMap.put("bookType", bookType);
        paramMap.put("accountbook", "");
        paramMap.put("period", periodId);
        paramMap.put("accountTable", assistDataParam.getAccountTableID());
        paramMap.put("accounts", assistDataParam.getAccountConfig().getAccountIds());
        paramMap.put("assists", assistDataParam.getAssistIndexMap());
        if (assistDataParam.isLocalCurrency()) {
            paramMap.put("currencyType", "2");
            paramMap.put("currency", assistDataParam.getCurrencyId());
            paramMap.put("specialCurrency", null);
        } else {
            paramMap.put("currencyType", "1");
            paramMap.put("currency", null);
            paramMap.put("specialCurrency", null);
        }
        paramMap.put("balanceDc", assistDataParam.getBalanceDc());
        // ignoreEmpty and assistIdFilter come from the account config and are sent only on the
        // assist path.
        paramMap.put("ignoreEmpty", assistDataParam.getAccountConfig().isIgnoreEmpty());
        paramMap.put("assistIdFilter", assistDataParam.getAccountConfig().getAssistValueRange());

        List dataList = InvokeUtil.invoke(glRptConfig.getDynamicObjectCollection("pluginentry"), RptApplyType.GL_ASSISTSUMMARY, paramMap);

        return trans2DataSet2(dataList);
    }

    /**
     * 只带会计科目组
     *
     * @param dataList
     * @return
     */
    private DataSet trans2DataSet1(List dataList) {
        // 构建dataset
        RowMeta rowMeta = FRMDataSetModel.getGLAcctRowMeta();
        DataSetBuilder builder = Algo.create("glDataQueryBuild").createDataSetBuilder(rowMeta);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (int i = 0; i < dataList.size(); i++) {
                // Each reply row is nested. Element 1 is an array whose first value becomes column
                // 0, and element 2 holds four values copied into columns 1 to 4 in order.
                Object[] valList = (Object[]) dataList.get(i);
                Object[] row = new Object[rowMeta.getFieldCount()];
                row[0] = ((Object[]) valList[1])[0];
                row[1] = ((Object[]) valList[2])[0];
                row[2] = ((Object[]) valList[2])[1];
                row[3] = ((Object[]) valList[2])[2];
                row[4] = ((Object[]) valList[2])[3];
                builder.append(row);
            }
        }
        return builder.build();
    }

    /**
     * 带科目+辅助项核算
     *
     * @param dataList
     * @return
     */
    private DataSet trans2DataSet2(List dataList) {
        // 构建dataset
        RowMeta rowMeta = FRMDataSetModel.getGLRowMeta();
        DataSetBuilder builder = Algo.create("glDataQueryBuild").createDataSetBuilder(rowMeta);
        if (CollectionUtils.isNotEmpty(dataList)) {
            // 从查询参数获取辅助项索引信息
            GLDataParam2 assistDataParam = (GLDataParam2) dataParam;
            for (int i = 0; i < dataList.size(); i++) {
                Object[] valList = (Object[]) dataList.get(i);
                Object[] row = new Object[rowMeta.getFieldCount()];
                // Column 0 comes from element 1, columns 9 to 12 from the four values of element
                // 2, and column 13 from element 7.
                row[0] = ((Object[]) valList[1])[0];
                row[9] = ((Object[]) valList[2])[0];
                row[10] = ((Object[]) valList[2])[1];
                row[11] = ((Object[]) valList[2])[2];
                row[12] = ((Object[]) valList[2])[3];
                row[13] = valList[7];

                // Element 0 is an array of account arrays. Their first values are joined with
                // commas, e.g. 101 and 102 build "101,102," before the last character is cut.
                Object[] accounts = (Object[]) valList[0];
                StringBuilder accountSb = new StringBuilder();
                for (Object account : accounts) {
                    Object[] accountObj = (Object[]) account;
                    accountSb.append(accountObj[0]).append(",");
                }
                String accountStr = accountSb.toString();
                row[14] = accountStr.substring(0, accountStr.length() - 1);
                // 取辅助项集合数据
                Object[] assistList = (Object[]) valList[8];
                // Each assist key's index from the query's assist index map picks both the source
                // slot in element 8 and the target column 1 + index. Because index and glIndex are
                // read from the same map, they are equal. For example, index 2 copies
                // assistList[2][0] into column 3, and a null value is stored as 0L.
                for (Map.Entry<String, Integer> assistEntry : assistDataParam.getAssistIndexMap().entrySet()) {
                    String key = assistEntry.getKey();
                    Integer index = assistEntry.getValue();
                    Object assistVal = ((Object[]) assistList[index])[0];
                    Integer glIndex = assistDataParam.getAssistIndexMap().get(key);
                    row[1 + glIndex] = (assistVal == null) ? Long.valueOf(0L) : assistVal;
                }
                builder.append(row);
            }
        }
        return builder.build();
    }


    /**
     * 总账凭证列表数据
     *
     * @param dataList
     * @return
     */
    private DataSet trans2DataSet3(List dataList) {
        String vchidtype = glRptConfig.getString("vchidtype");
        // A vchidtype of "2" selects the row meta variant requested with true.
        boolean needReplaceVchId = "2".equals(vchidtype);
        // 构建dataset
        RowMeta rowMeta = FRMDataSetModel.getVchRowMeta(needReplaceVchId);
        DataSetBuilder builder = Algo.create("glDataQueryBuild").createDataSetBuilder(rowMeta);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (int i = 0; i < dataList.size(); i++) {
                Object[] valList = (Object[]) dataList.get(i);
                Object[] row = new Object[rowMeta.getFieldCount()];
                row[0] = valList[1];    // vchId
                // dc
                String dc = (String) valList[4];
                // Direction "2" puts the amount from element 5 in column 1 and zero in column 2.
                // Any other value, null included, puts the amount in column 2 instead.
                if ("2".equals(dc)) {
                    row[1] = valList[5];
                    row[2] = BigDecimal.ZERO;
                } else {
                    row[1] = BigDecimal.ZERO;
                    row[2] = valList[5];
                }
                row[3] = ((Object[]) valList[0])[0];    // 会计科目
                row[4] = "";
                // Column 5 is the voucher id as text. Column 6 joins elements 3 and 2 in that
                // order with one space, and a null element prints as "null".
                row[5] = String.valueOf(valList[1]);
                row[6] = valList[3] + " " + valList[2];
                builder.append(row);
            }
        }
        return builder.build();
    }

    private DataSet trans2DataSet3(List dataList, Map<Long, Object> indexVchMap, Map<Object, Long> vchIndexMap) {
        String vchidtype = glRptConfig.getString("vchidtype");
        boolean needReplaceVchId = "2".equals(vchidtype);
        // 构建dataset
        RowMeta rowMeta = FRMDataSetModel.getVchRowMeta(false);
        DataSetBuilder builder = Algo.create("glDataQueryBuild").createDataSetBuilder(rowMeta);
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (int i = 0; i < dataList.size(); i++) {
                Object[] valList = (Object[]) dataList.get(i);
                Object[] row = new Object[rowMeta.getFieldCount()];

                // 是否需要转换变编号
                if (needReplaceVchId) {
                    // Each voucher id not yet present gets the index size + 1 and is recorded in
                    // both maps, so later rows and later calls reuse it. Starting from empty maps,
                    // the first id gets 1, a second distinct id gets 2, and a repeat of the first
                    // id reads 1 back from vchIndexMap. The contains check scans every stored
                    // value.
                    Collection<Object> values = indexVchMap.values();
                    if (!values.contains(valList[1])) {
                        Long index = Long.valueOf(indexVchMap.size() + 1);
                        indexVchMap.put(index, valList[1]);
                        row[0] = index;
                        vchIndexMap.putIfAbsent(valList[1], index);
                    } else {
                        row[0] = vchIndexMap.get(valList[1]);
                    }
                } else {
                    row[0] = valList[1];    // vchId
                }

                // dc
                String dc = (String) valList[4];
                if ("2".equals(dc)) {
                    row[1] = valList[5];
                    row[2] = BigDecimal.ZERO;
                } else {
                    row[1] = BigDecimal.ZERO;
                    row[2] = valList[5];
                }
                row[3] = ((Object[]) valList[0])[0];    // 会计科目
                row[4] = "";
                // Column 5 keeps the original voucher id as text, even when column 0 holds a
                // replacement index.
                row[5] = String.valueOf(valList[1]);
                row[6] = valList[3] + " " + valList[2];
                builder.append(row);
            }
        }
        return builder.build();
    }
}
