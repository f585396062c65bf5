/*
 * Keeps built plan models in the same cache region as AppCacheHelper, under the planmodel. prefix
 * that sets them apart from batch-number keys. Models are serialized to Base64 with a 24-hour
 * expiry, and a missing or empty value reads as null.
 */
package kd.fi.frm.common.cache.frm;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/**
 * 对账方案模型缓存，按方案id存放（Base64）
 */
public class ReconModelCacheHelper {

    private static final String PLAN_KEY = "planmodel.";
    private static final int TIMEOUT = 24 * 3600;

    /** 取缓存的方案模型，未缓存时返回 null */
    public static BizReconPlanModel getPlanModel(String planId) {
        String value = AppCache.get(AppCacheHelper.REGION).get(PLAN_KEY + planId, String.class);
        return StringUtils.isEmpty(value) ? null : SerializationUtils.deSerializeFromBase64(value);
    }

    /** 构建方案模型后放入缓存 */
    public static void putPlanModel(String planId, BizReconPlanModel planModel) {
        AppCache.get(AppCacheHelper.REGION).put(PLAN_KEY + planId, SerializationUtils.serializeToBase64(planModel), TIMEOUT);
    }
}
