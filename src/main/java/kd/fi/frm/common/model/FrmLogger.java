/*
 * Collects timestamped log lines only while enabled, storing them in a synchronized list and
 * echoing each to the platform log. Each line is tagged with the writing thread's id, prefixed by
 * parentThread when another thread writes. begin and end pair up per thread to report elapsed
 * milliseconds, and getLogs joins everything recorded so far.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 差异分析日志：仅在开启时（分析模式）记录带时间的日志行，主线程与子线程共用
 */
public class FrmLogger implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(FrmLogger.class);

    private boolean enable;
    private String parentThread;
    /**
     * Several threads may add lines; getLogs locks on this list while joining because iterating a
     * synchronized list needs its monitor.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    // 线程id -> begin 时间
    private final Map<Long, Long> beginTimes = new ConcurrentHashMap<>();

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setParentThread(String parentThread) {
        this.parentThread = parentThread;
    }

    public void log(String msg) {
        if (!enable) {
            return;
        }
        String thread = String.valueOf(Thread.currentThread().getId());
        // When parentThread is set and differs from this thread's id, the tag becomes
        // parent-child, e.g. parent 12 and thread 15 give [12-15].
        if (parentThread != null && !parentThread.equals(thread)) {
            thread = parentThread + "-" + thread;
        }
        // A new SimpleDateFormat per call, since that class is not thread-safe.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + thread + "] " + msg;
        logs.add(line);
        logger.info(line);
    }

    public void begin(String msg) {
        if (enable) {
            beginTimes.put(Thread.currentThread().getId(), System.currentTimeMillis());
            log(msg);
        }
    }

    public void end(String msg) {
        if (enable) {
            // Removing the start time means a second end on the same thread, or an end without
            // begin, logs just msg; begin at 1000 ms and end at 1250 ms gives "cost: 250ms".
            Long start = beginTimes.remove(Thread.currentThread().getId());
            log(start == null ? msg : msg + " cost: " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /** 打印数据集的副本，不消费原数据集 */
    public void logDataSet(String title, DataSet dataSet) {
        if (!enable || dataSet == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(title).append('\n')
                .append(String.join(",", dataSet.getRowMeta().getFieldNames()));
        int count = dataSet.getRowMeta().getFieldCount();
        // Closed by try-with-resources after iteration; each row becomes one comma-separated line
        // in header column order.
        try (DataSet copy = dataSet.copy()) {
            for (Row row : copy) {
                sb.append('\n');
                for (int i = 0; i < count; i++) {
                    sb.append(i == 0 ? "" : ",").append(row.get(i));
                }
            }
        }
        log(sb.toString());
    }

    public String getLogs() {
        synchronized (logs) {
            return String.join("\n", logs);
        }
    }
}
