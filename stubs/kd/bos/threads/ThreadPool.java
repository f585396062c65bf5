/* Stand-in for the host platform's thread pool: runs tasks on an executor with the caller's request context bound. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task, RequestContext ctx) {
        executor.execute(() -> {
            RequestContext before = RequestContext.bind(ctx);
            try {
                task.run();
            } finally {
                RequestContext.bind(before);
            }
        });
    }

    public void executeIncludeRequestContext(Runnable task) {
        execute(task, RequestContext.get());
    }

    public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
        return executor.submit(() -> {
            RequestContext before = RequestContext.bind(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.bind(before);
            }
        });
    }
}
