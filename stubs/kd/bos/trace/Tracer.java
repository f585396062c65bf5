/* Stand-in for the host platform's tracer: each thread's current span starts on first use and collects tags. */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracer {

    private static final ThreadLocal<Span> CURRENT = ThreadLocal.withInitial(Span::new);

    public static Span getCurrentSpan() {
        return CURRENT.get();
    }

    /** Tags the current span; an existing tag is replaced only when {@code override} is true. */
    public static void addTag(String key, String value, boolean override) {
        Map<String, String> tags = CURRENT.get().tags;
        if (override) {
            tags.put(key, value);
        } else {
            tags.putIfAbsent(key, value);
        }
    }

    public static class Span {
        private final long start = System.currentTimeMillis();
        private final Map<String, String> tags = new LinkedHashMap<>();

        /** Milliseconds since the span started. */
        public long getCost() {
            return System.currentTimeMillis() - start;
        }
    }
}
