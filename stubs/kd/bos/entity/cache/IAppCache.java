/* Stand-in for the host platform's application cache region: keyed values with optional timeouts. */
package kd.bos.entity.cache;

import java.util.Map;

public interface IAppCache {

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    /** The value as put when it is of the type asked for, else converted through its JSON. */
    <T> T get(String key, Class<T> type);

    void remove(String key);

    /** A snapshot of the live entries, for the host runner. */
    Map<String, Object> getAll();
}
