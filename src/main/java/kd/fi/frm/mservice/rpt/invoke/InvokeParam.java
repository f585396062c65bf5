/*
 * Serializable description of the microservice call a data-fetch plugin makes. It holds the kind
 * of service and its location (cloud, app, service name, method), the parameters to pass, and how
 * to read the returned value. Values are set one field at a time through setters, and toString
 * prints all of them for logging.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.io.Serializable;
import java.util.Map;

/**
 * 取数插件的微服务调用参数（来自 frm_rpt_app 的插件分录）
 */
public class InvokeParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 服务类型："1" 业务服务，其他为普通微服务 */
    private String type;
    private String cloud;
    private String app;
    private String serviceName;
    private String methodName;
    /**
     * Null when the configured return type matches no constant, and in that case it is read as a
     * dataset.
     */
    private ResultTypeEnum resultTypeEnum;
    /**
     * Passed to the called method; toString prints every entry, so a large map makes a long log
     * line.
     */
    private Map<String, Object> paramMap;

    @Override
    public String toString() {
        return "InvokeParam{type=" + type + ", cloud=" + cloud + ", app=" + app + ", serviceName=" + serviceName
                + ", methodName=" + methodName + ", resultType=" + resultTypeEnum + ", paramMap=" + paramMap + "}";
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public ResultTypeEnum getResultTypeEnum() {
        return resultTypeEnum;
    }

    public void setResultTypeEnum(ResultTypeEnum resultTypeEnum) {
        this.resultTypeEnum = resultTypeEnum;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
