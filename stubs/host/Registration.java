/* Stand-in for the host platform's registration: which class serves each service name, scheduled task, event and MQ queue. */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Registration {
    private static final Map<String, Map<String, String>> KINDS = load();

    private Registration() {
    }

    private static Map<String, Map<String, String>> load() {
        Map<String, Map<String, String>> kinds = new ConcurrentHashMap<>();
        try (InputStream in = Registration.class.getResourceAsStream("/frm-registration.json")) {
            JSONObject json = JSON.parseObject(in, JSONObject.class);
            for (String kind : json.keySet()) {
                JSONObject names = json.getJSONObject(kind);
                for (String name : names.keySet()) {
                    register(kinds, kind, name, names.getString(name));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return kinds;
    }

    private static void register(Map<String, Map<String, String>> kinds, String kind, String name, String className) {
        kinds.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).put(name, className);
    }

    /** Adds a registration, as a fixture's "registration" part does. */
    public static void register(String kind, String name, String className) {
        register(KINDS, kind, name, className);
    }

    public static String classOf(String kind, String name) {
        Map<String, String> names = KINDS.get(kind);
        return names == null ? null : names.get(name);
    }

    public static Map<String, String> all(String kind) {
        return KINDS.getOrDefault(kind, new ConcurrentHashMap<>());
    }
}
