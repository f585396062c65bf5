/* Stand-in for the host finance extension's thread service: one pool per task type, sized by the CPU count. */
package kd.bos.ext.fi.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ThreadService {

    private static final Map<TaskType, ThreadPool> POOLS = new ConcurrentHashMap<>();

    private static ThreadPool pool(TaskType type) {
        return POOLS.computeIfAbsent(type, t -> ThreadPools.newFixedThreadPool("fi-" + t.name().toLowerCase(),
                Runtime.getRuntime().availableProcessors()));
    }

    public static void execute(Runnable task, TaskType type) {
        execute(task, type, RequestContext.get());
    }

    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        pool(type).execute(task, ctx);
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        return pool(type).submit(task, ctx);
    }
}
