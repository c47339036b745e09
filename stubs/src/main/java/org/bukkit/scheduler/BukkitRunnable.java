// Stand-in for Paper's org.bukkit.scheduler.BukkitRunnable.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Returns no task and has no already-scheduled check, unlike Bukkit's.
     */
    public void runTaskLater(Plugin plugin, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, this, delayTicks);
    }

    public void runTaskTimer(Plugin plugin, long delayTicks, long periodTicks) {
        Bukkit.getScheduler().runTaskTimer(plugin, this, delayTicks, periodTicks);
    }
}
