/* Stand-in for the host platform's configuration: settings come from system properties. */
package kd.bos.util;

public class ConfigurationUtil {

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
