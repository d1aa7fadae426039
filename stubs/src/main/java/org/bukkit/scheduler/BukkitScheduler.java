// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs plugin tasks; one tick is 50 ms. */
public interface BukkitScheduler {
    /** Runs the task on the server thread at the next tick. */
    BukkitTask runTask(JavaPlugin plugin, Runnable task);

    /** Runs the task on another thread after delayTicks, then every periodTicks until cancelled. */
    BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks);
}
