/* Stand-in for the host platform's request context: who runs the request, process-wide or bound to a worker thread. */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext process;
    private static final ThreadLocal<RequestContext> THREAD = new ThreadLocal<>();

    private final long currUserId;
    private final String userName;
    private final long orgId;
    private final String tenantId;
    private final String accountId;

    private RequestContext(long currUserId, String userName, long orgId, String tenantId, String accountId) {
        this.currUserId = currUserId;
        this.userName = userName;
        this.orgId = orgId;
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext create(long currUserId, String userName, long orgId, String tenantId,
            String accountId) {
        return new RequestContext(currUserId, userName, orgId, tenantId, accountId);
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

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
