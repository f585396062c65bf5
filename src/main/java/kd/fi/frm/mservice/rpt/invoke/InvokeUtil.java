/*
 * Picks the fetch-data micro-service to call from a collection of plugin configuration rows, then
 * dispatches the call. The collection-based invoke looks for the first enabled row whose apply
 * type matches the requested scenario. It copies that row's service coordinates and result type
 * into an InvokeParam, along with the caller's parameter map, and sends it through
 * DispatchServiceHelper. Callers that already hold one config row can build the InvokeParam
 * directly and pass it to the generic invoke.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.frm.mservice.rpt.RptApplyType;

public class InvokeUtil {
    private static final Log logger = LogFactory.getLog(InvokeUtil.class);

    /**
     * Returns an empty list when no enabled row matches, so callers can iterate the result without
     * a null check; otherwise the remote result is cast unchecked to List.
     */
    public static List invoke(DynamicObjectCollection pluginEntry, RptApplyType applyType,
                               Map<String, Object> paramMap) {
        InvokeParam invokeParam = buildInvokeParam(applyType, pluginEntry, paramMap);
        if (invokeParam == null) return Collections.emptyList();
        return invoke(invokeParam);
    }

    /**
     * The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException where the
     * caller assigns the result. Type "1" routes to invokeBizService; any other value, null
     * included, routes to invokeService.
     */
    public static <T> T invoke(InvokeParam invokeParam) {
        logger.info("开始调用取数微服务接口, param = {}", invokeParam);
        long t1 = System.currentTimeMillis();

        T result = null;
        if ("1".equals(invokeParam.getType())) {
            result = (T) DispatchServiceHelper.invokeBizService(invokeParam.getCloud(), invokeParam.getApp(), invokeParam.getServiceName(), invokeParam.getMethodName(), new Object[]{invokeParam.getParamMap()});
        } else {
            result = (T) DispatchServiceHelper.invokeService(invokeParam.getCloud(), invokeParam.getApp(), invokeParam.getServiceName(), invokeParam.getMethodName(), new Object[]{invokeParam.getParamMap()});
        }

        long t2 = System.currentTimeMillis();
        logger.info("完成调用取数微服务接口, cost = {}ms", (t2 - t1));

        return result;
    }

    public static InvokeParam buildInvokeParam(RptApplyType applyType,
                                                DynamicObjectCollection pluginEntry,
                                                Map<String, Object> paramMap) {

        // Stays null if the collection is empty or no enabled row matches.
        InvokeParam invokeParam = null;

        // 遍历取数方案
        for (DynamicObject pluginCfg : pluginEntry) {
            // 禁用
            if (pluginCfg.getBoolean("plugindisable")) {
                continue;
            }
            // 对应的使用场景
            String applytype = pluginCfg.getString("applytype");
            RptApplyType applyTypeEnum = RptApplyType.fromVal(applytype);
            // The first match wins. Disabled rows are skipped before matching, so a disabled row
            // lets a later enabled row of the same apply type apply.
            if (applyType == applyTypeEnum) {
                invokeParam = buildInvokeParam(pluginCfg, paramMap);
                break;
            }
        }

        return invokeParam;

    }

    public static InvokeParam buildInvokeParam(DynamicObject pluginCfg, Map<String, Object> paramMap) {
        InvokeParam invokeParam = new InvokeParam();
        invokeParam.setType(pluginCfg.getString("servicettype"));
        invokeParam.setCloud(pluginCfg.getString("cloudid"));
        invokeParam.setApp(pluginCfg.getString("invokeappid"));
        invokeParam.setServiceName(pluginCfg.getString("servicename"));
        invokeParam.setMethodName(pluginCfg.getString("methodname"));
        invokeParam.setResultTypeEnum(ResultTypeEnum.getEnum(pluginCfg.getString("rettype")));
        invokeParam.setParamMap(paramMap);
        return invokeParam;
    }
}
