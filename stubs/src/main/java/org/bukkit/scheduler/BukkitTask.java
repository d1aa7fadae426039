// Stand-in for the Bukkit API (org.bukkit), holding only what the Self Hostd plugin calls.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {
    /** Stops further runs; a run already going on finishes. */
    void cancel();
}
