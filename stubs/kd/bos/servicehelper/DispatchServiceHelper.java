/* Stand-in for the host platform's service dispatch: resolves a service name through the registration and calls the method on a new instance. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;

import host.Registration;

public class DispatchServiceHelper {

    /**
     * In this stub, cloudId and appId, like factory in invokeService, are ignored, and the service
     * is found by its registered name alone; the platform uses them to choose the app that serves
     * the call.
     */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(serviceName, methodName, params);
    }

    public static <T> T invokeService(String factory, String appId, String serviceName, String methodName, Object... params) {
        return invoke(serviceName, methodName, params);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(String serviceName, String methodName, Object[] params) {
        String className = Registration.classOf("services", serviceName);
        if (className == null) {
            throw new IllegalArgumentException("no service registered as " + serviceName);
        }
        try {
            Class<?> clazz = Class.forName(className);
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return (T) method.invoke(clazz.newInstance(), convert(method, params));
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " with " + params.length + " parameters on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON text given for a parameter that is not a string (the host runner's arguments) becomes that parameter's type. */
    private static Object[] convert(Method method, Object[] params) {
        Object[] args = params.clone();
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            if (args[i] instanceof String && type != String.class && type != Object.class) {
                args[i] = JSON.parseObject((String) args[i], types[i]);
            }
        }
        return args;
    }
}
