/* Stand-in for the host platform's cache options: how long a cached DataSet is kept. */
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private long timeoutMillis = TimeUnit.HOURS.toMillis(2);

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(int timeout, TimeUnit unit) {
        this.timeoutMillis = unit.toMillis(timeout);
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    /** Rows are kept whole in memory, so the page size changes nothing here. */
    public void setPageSize(int pageSize) {
    }
}
