/*
 * Stand-in for Paper's scheduler (not served by any registry): tasks that run on the server thread.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs {@code task} on the server thread, after what is already queued there, for {@code plugin}. */
    void runTask(Plugin plugin, Runnable task);
}
