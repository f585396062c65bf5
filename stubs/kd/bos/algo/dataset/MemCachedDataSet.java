/* Stand-in for the host platform's DataSet cache: rows kept in a JVM-wide map by id until their timeout. */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemCachedDataSet implements CachedDataSet {
    private static final Map<String, MemCachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final long expireAt;

    private MemCachedDataSet(String id, RowMeta meta, List<Object[]> rows, long expireAt) {
        this.id = id;
        this.meta = meta;
        this.rows = rows;
        this.expireAt = expireAt;
    }

    /** Stores rows under the id (a new one when null) and returns the cached set. */
    public static MemCachedDataSet put(String id, RowMeta meta, List<Object[]> rows, long timeoutMillis) {
        long now = System.currentTimeMillis();
        CACHE.values().removeIf(c -> c.expireAt < now);
        MemCachedDataSet c = new MemCachedDataSet(id == null ? UUID.randomUUID().toString() : id, meta, rows, now + timeoutMillis);
        CACHE.put(c.id, c);
        return c;
    }

    /** The cached set of that id; fails when it is unknown or has expired. */
    public static MemCachedDataSet get(String id) {
        MemCachedDataSet c = id == null ? null : CACHE.get(id);
        if (c == null || c.expireAt < System.currentTimeMillis()) {
            throw new IllegalStateException("No cached DataSet with id " + id + " (unknown or expired)");
        }
        return c;
    }

    public String getCacheId() {
        return id;
    }

    public int getRowCount() {
        return rows.size();
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        for (int i = Math.max(0, start); i < rows.size() && i < start + count; i++) {
            list.add(new ArrayRow(meta, rows.get(i)));
        }
        return list;
    }

    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
