/*
 * Stores reconciliation task state in the "frm" AppCache region with a 24-hour expiry. Each batch
 * number maps to one whole String map, so writers take a distributed lock, read a copy, change it
 * and put the map back. update builds on this. Under a per-task lock it merges non-null changes
 * into the cached TaskInfo, or into the one loaded from TaskDao. It then writes the result back
 * into the batch map and can also save it to the database.
 */
package kd.fi.frm.common.cache.frm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 对账应用缓存：按批次号存放的键值表（任务信息、结果缓存id等）、结果标记、列表和明细剩余条数
 */
public class AppCacheHelper {

    static final String REGION = "frm";
    /**
     * 24 hours in seconds, used as the expiry for every put in this class.
     */
    private static final int TIMEOUT = 24 * 3600;
    // 等锁超时后照常写入
    private static final long LOCK_WAIT = 10000L;
    private static final String REST_KEY = "detailrest.";

    private static IAppCache cache() {
        return AppCache.get(REGION);
    }

    private static DLock lock(String key) {
        DLock lock = DLock.create("fi.frm.cache." + key);
        lock.tryLock(LOCK_WAIT);
        return lock;
    }

    public static String getTaskCache(String batchNo, String key) {
        return getAll(batchNo).get(key);
    }

    public static void putTaskCache(String batchNo, String key, String value) {
        DLock lock = lock(batchNo);
        try {
            // Read-modify-write under the batch lock, so concurrent puts of different keys for one
            // batch do not overwrite each other's entries.
            Map<String, String> map = getAll(batchNo);
            map.put(key, value);
            cache().put(batchNo, map, TIMEOUT);
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getAll(String batchNo) {
        Map<String, String> map = cache().get(batchNo, HashMap.class);
        // Returns a fresh HashMap, empty when nothing is cached, so callers may change it without
        // writing back.
        return map == null ? new HashMap<>() : new HashMap<>(map);
    }

    public static void removeAll(String batchNo) {
        cache().remove(batchNo);
    }

    /** 新的缓存键 */
    public static String getCacheTaskId() {
        return UUID.randomUUID().toString();
    }

    public static void putResultCache(String key, Object value) {
        // String.valueOf turns a null value into the text "null".
        cache().put(key, String.valueOf(value), TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    public static void addList(String key, String value) {
        DLock lock = lock(key);
        try {
            List<String> list = cache().get(key, ArrayList.class);
            // Copies the list before appending, then puts the whole list back under the same lock.
            list = list == null ? new ArrayList<>() : new ArrayList<>(list);
            list.add(value);
            cache().put(key, list, TIMEOUT);
        } finally {
            lock.unlock();
        }
    }

    /** 任务明细还可显示的条数，未记录时为 limit */
    public static int getDetailRestCount(String taskId, int limit) {
        Integer rest = cache().get(REST_KEY + taskId, Integer.class);
        return rest == null ? limit : rest;
    }

    /** 并行的规则各自写回剩余条数，只保留更小的值 */
    public static void updateDetailRestCount(String taskId, int limit, int restCount) {
        DLock lock = lock(REST_KEY + taskId);
        try {
            // Example: with limit 100, one rule writes 60 and another then writes 80; the stored
            // count stays 60.
            cache().put(REST_KEY + taskId, Math.min(getDetailRestCount(taskId, limit), restCount), TIMEOUT);
        } finally {
            lock.unlock();
        }
    }

    public static void updateTaskStatus(String batchNo, String taskId, ReconcilationResultEnum code, String status,
                                        TaskStatusEnum taskStatus, Integer step, String[] error) {
        update(batchNo, taskId, code, status, taskStatus, step, error, false);
    }

    /** 更新缓存的任务信息，并把状态写入任务单 */
    public static void updateTaskStatusWithDB(String batchNo, String taskId, ReconcilationResultEnum code, String status,
                                              TaskStatusEnum taskStatus, Integer step, String[] error) {
        update(batchNo, taskId, code, status, taskStatus, step, error, true);
    }

    /**
     * 空参数不改原值；已有不通过或异常结果时不再改回通过；step 为完成的步数，
     * 按总步数折算进度（无总步数时即为进度），任务结束时进度为 100
     */
    private static void update(String batchNo, String taskId, ReconcilationResultEnum code, String status,
                               TaskStatusEnum taskStatus, Integer step, String[] error, boolean withDB) {
        // This lock key differs from the batch lock, so putTaskCache below can still take the
        // batch lock inside this section.
        DLock lock = lock("task." + taskId);
        try {
            String value = getTaskCache(batchNo, taskId);
            TaskInfo info = StringUtils.isNotEmpty(value) ? SerializationUtils.deSerializeFromBase64(value)
                    : TaskDao.getTaskInfo(Long.parseLong(taskId));
            if (info == null) {
                return;
            }
            // A Pass code is written only over no code or another Pass, so a task already marked
            // failed or in error keeps that mark even if a later rule passes.
            if (code != null && (code != ReconcilationResultEnum.Pass || info.getCode() == null
                    || info.getCode() == ReconcilationResultEnum.Pass)) {
                info.setCode(code);
            }
            if (status != null) {
                info.setStatus(status);
            }
            if (taskStatus != null) {
                info.setTaskStatus(taskStatus);
            }
            if (step != null) {
                // step is added, not set. Example: with a total of 8 and 3 executed after adding,
                // the percent is 3 * 100 / 8 = 37 by integer division, capped at 100.
                info.setExedStep(info.getExedStep() + step);
                int percent = info.getTotalStep() > 0 ? info.getExedStep() * 100 / info.getTotalStep() : info.getExedStep();
                info.setPercent(Math.min(100, percent));
            }
            // Runs after the step update, so a finished task shows 100 whatever its step count.
            if (TaskDao.isOver(info.getTaskStatus())) {
                info.setPercent(100);
            }
            if (error != null) {
                info.setError(error);
            }
            putTaskCache(batchNo, taskId, SerializationUtils.serializeToBase64(info));
            if (withDB) {
                TaskDao.saveTaskStatus(info);
            }
        } finally {
            lock.unlock();
        }
    }
}
