/* Stand-in for the host platform's tracer: each thread's current span starts on first use and times itself; tags go to the log. */
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Tracer {

    private static final Log logger = LogFactory.getLog(Tracer.class);
    private static final ThreadLocal<Span> CURRENT = ThreadLocal.withInitial(Span::new);

    public static Span getCurrentSpan() {
        return CURRENT.get();
    }

    /** Writes the tag of the current span to the log. */
    public static void addTag(String key, String value, boolean override) {
        logger.info("span tag {}={} after {} ms", key, value, CURRENT.get().getCost());
    }

    public static class Span {
        private final long start = System.currentTimeMillis();

        /** Milliseconds since the span started. */
        public long getCost() {
            return System.currentTimeMillis() - start;
        }
    }
}
