/* Stand-in for the host platform's application cache: one in-JVM map per region, entries expire after their timeout. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;

public class AppCache {

    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new Region());
    }

    private static class Region implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiries = new ConcurrentHashMap<>();

        public void put(String key, Object value) {
            expiries.remove(key);
            values.put(key, value);
        }

        public void put(String key, Object value, int timeoutSeconds) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                remove(key);
            }
            Object value = values.get(key);
            if (value == null || type.isInstance(value)) {
                return (T) value;
            }
            String json = value instanceof String ? (String) value : SerializationUtils.toJsonString(value);
            return type == String.class ? (T) json : SerializationUtils.fromJsonString(json, type);
        }

        public void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }

        public Map<String, Object> getAll() {
            Map<String, Object> all = new TreeMap<>();
            for (String key : values.keySet()) {
                Object value = get(key, Object.class);
                if (value != null) {
                    all.put(key, value);
                }
            }
            return all;
        }
    }
}
