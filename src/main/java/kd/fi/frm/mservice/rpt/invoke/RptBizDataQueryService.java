/*
 * Fetches relation rows between business data and vouchers through a configured plugin
 * micro-service, and turns the reply into a DataSet. The constructor keeps the plugin config row
 * and the referenced GL app config, and derives from the latter whether voucher ids are strings.
 * queryRelation packs organization, period, source entity and the two id sets into a parameter map
 * and builds the invocation from the plugin row. It then converts the reply according to the row's
 * result type: a list of Object[] rows, a set of cached data set ids to union, or a DataSet
 * returned as is.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.util.MapUtil;

/**
 * @desc :取数插件，业务数据对应的关联关系
 */

public class RptBizDataQueryService {
    private static final Log logger = LogFactory.getLog(RptBizDataQueryService.class);
    private final DynamicObject pluginConfig;
    private final DynamicObject refGlAppConfig;
    /**
     * True only when a GL app config is given and its vchidtype is "2"; queryRelation only logs
     * it.
     */
    private boolean isVchIdStr = false;

    public RptBizDataQueryService(DynamicObject pluginConfig, DynamicObject refGlAppConfig) {
        this.pluginConfig = pluginConfig;
        this.refGlAppConfig = refGlAppConfig;
        if (this.refGlAppConfig != null) {
            String vchidtype = this.refGlAppConfig.getString("vchidtype");
            if ("2".equals(vchidtype)) {
                isVchIdStr = true;
            }
        }
    }

    public boolean isVchIdStr() {
        return isVchIdStr;
    }

    /**
     * 调用取数插件，并返回关联关系
     *
     * @param relationParam
     * @return DataSet
     */
    public DataSet queryRelation(RelationParam relationParam, Set<Object> vchIds, Set<Long> billIds) {

        // 拼装参数
        Map<String, Object> paramMap = MapUtil.newHashMap();
        paramMap.put("org", relationParam.getAcctOrgId());
        paramMap.put("period", relationParam.getPeriodId());
        paramMap.put("billType", relationParam.getSourceEntity());
        paramMap.put("vchIds", vchIds);
        paramMap.put("billIds", billIds);

        InvokeParam invokeParam = InvokeUtil.buildInvokeParam(pluginConfig, paramMap);
        DataSet relationDataSet = null;

        // 调用结果类型
        ResultTypeEnum resultTypeEnum = invokeParam.getResultTypeEnum();
        // The result type comes from the plugin row's rettype. For ARRAY, each reply element is
        // appended as a row without reshaping, so it must already match the relation row meta
        // column for column.
        if (ResultTypeEnum.ARRAY == resultTypeEnum) {
            RowMeta rowMeta = FRMDataSetModel.getDapRelationRowMeta();
            relationDataSet = listToDataSet(InvokeUtil.invoke(invokeParam), rowMeta);
        } else if (ResultTypeEnum.CACHED_DATASET == resultTypeEnum) {
            relationDataSet = cachedDataSetIdToDataSet(InvokeUtil.invoke(invokeParam));
        } else {
            // 其余结果类型直接为DataSet
            relationDataSet = InvokeUtil.invoke(invokeParam);
        }

        if (isVchIdStr) {
            logger.info("Query dap relation, vchIdType is String...");
        }

        return relationDataSet;
    }

    /**
     * 将某种结构的集合，封装成dataSet
     *
     * @param dataList 集合数据
     * @param rowMeta  表结构
     * @return
     */
    private DataSet listToDataSet(List dataList, RowMeta rowMeta) {
        // Every element must be an Object[], or a ClassCastException is thrown; an empty list
        // yields an empty DataSet with the given meta.
        DataSetBuilder builder = Algo.create("RptGlDataQueryService.invokeForDataSet").createDataSetBuilder(rowMeta);
        for (Object data : dataList) {
            Object[] row = (Object[]) data;
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * cachedDataSetId 转 dataSet
     *
     * @param cachedDataSetIds
     */
    private DataSet cachedDataSetIdToDataSet(Set<String> cachedDataSetIds) {
        // Stays null for an empty id set, so a CACHED_DATASET reply with no ids makes
        // queryRelation return null.
        DataSet result = null;
        String algoKey = "RptBizDataQueryService.cachedDataSetIdToDataSet";

        for (String cachedDataSetId : cachedDataSetIds) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cachedDataSetId);
            if (result == null) {
                result = cacheDataSet.toDataSet(Algo.create(algoKey), false);
            } else {
                // Cached sets are unioned onto the running result in iteration order, e.g. ids a,
                // b, c give (a ∪ b) ∪ c.
                result = result.union(cacheDataSet.toDataSet(Algo.create(algoKey), false));
            }
        }

        return result;
    }
}
