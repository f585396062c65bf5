/* Stand-in for the host platform's request context: who runs the request, process-wide or bound to a worker thread. */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext process;
    private static final ThreadLocal<RequestContext> THREAD = new ThreadLocal<>();

    private final long currUserId;
    private final String userName;

    private RequestContext(long currUserId, String userName) {
        this.currUserId = currUserId;
        this.userName = userName;
    }

    public static RequestContext create(long currUserId, String userName) {
        return new RequestContext(currUserId, userName);
    }

    /** The context bound to this thread, else the process-wide one. */
    public static RequestContext get() {
        RequestContext ctx = THREAD.get();
        return ctx != null ? ctx : process;
    }

    /** Sets the process-wide context (the runner does this once). */
    public static void set(RequestContext ctx) {
        process = ctx;
    }

    /** Binds a context to the current thread (null unbinds) and returns the one bound before. */
    public static RequestContext bind(RequestContext ctx) {
        RequestContext before = THREAD.get();
        if (ctx == null) {
            THREAD.remove();
        } else {
            THREAD.set(ctx);
        }
        return before;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }
}
