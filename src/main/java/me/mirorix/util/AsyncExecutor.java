/*
 * Runs tasks on a fixed pool of daemon worker threads: supplyAsync wraps a Callable so its result
 * or thrown error completes a returned CompletableFuture, execute hands a Runnable straight to the
 * pool, and shutdown stops new submissions.
 */
package me.mirorix.util;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 基于 ThreadPoolExecutor 的简单异步执行器。
 */
public class AsyncExecutor {
    private final ExecutorService executor;

    public AsyncExecutor(int threads) {
        // Zero or negative requests still get one worker.
        int n = Math.max(1, threads);
        // Core and maximum sizes are equal, so the 30-second keep-alive never removes a worker,
        // and the unbounded queue holds extra tasks instead of rejecting them.
        this.executor = new ThreadPoolExecutor(n, n,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    Thread t = new Thread(r);
                    t.setName("MiroRix-Worker");
                    // Daemon workers do not keep the JVM alive, so queued tasks may never run if
                    // the application exits first.
                    t.setDaemon(true);
                    return t;
                });
    }

    /**
     * 提交一个带返回值的异步任务。
     */
    public <T> CompletableFuture<T> supplyAsync(Callable<T> supplier) {
        Objects.requireNonNull(supplier, "supplier");
        CompletableFuture<T> cf = new CompletableFuture<>();
        // The future is returned before the task runs, and any Throwable from the callable
        // completes it exceptionally.
        executor.execute(() -> {
            try {
                cf.complete(supplier.call());
            } catch (Throwable t) {
                cf.completeExceptionally(t);
            }
        });
        return cf;
    }

    /**
     * 提交一个无返回值的任务。
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * 关闭执行器。
     */
    public void shutdown() {
        executor.shutdown();
    }
}
