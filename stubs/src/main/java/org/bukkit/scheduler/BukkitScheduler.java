// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: one main thread at 20 ticks a second.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs plugin tasks on one daemon thread, timed by wall clock at fifty milliseconds a tick, and
 * logs any exception a task throws instead of passing it on.
 */
public final class BukkitScheduler {
    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Server thread"));

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.getLogger(plugin.getName()).log(Level.WARNING, "Task threw an exception", t);
            }
        };
    }

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0L);
    }

    /**
     * No check that the plugin is enabled here, unlike Bukkit, which throws
     * IllegalPluginAccessException when a disabled plugin schedules a task.
     */
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        try {
            main.schedule(guarded(plugin, task), delayTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // the server has stopped: the task is dropped, as on a real server
        }
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        try {
            main.scheduleAtFixedRate(guarded(plugin, task), delayTicks * MILLIS_PER_TICK,
                    Math.max(1, periodTicks) * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // the server has stopped
        }
    }

    /** The stand-in server's own: runs the task on the main thread and waits for it. */
    public void runAndWait(Runnable task) {
        try {
            main.submit(task).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void shutdown() {
        main.shutdownNow();
    }
}
