/*
 * Stand-in for Paper's scheduler (not served by any registry): tasks that run on the server thread.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs {@code task} for {@code plugin} on the server thread, after what is queued there. */
    void runTask(Plugin plugin, Runnable task);
}
