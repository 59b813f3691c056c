/*
 * Stand-in for Paper's server (not served by any registry): its plugins, its online players, its
 * scheduler and its main thread.
 */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    /** The manager of the server's plugins and event listeners. */
    PluginManager getPluginManager();

    /** The online player with this name, ignoring case, or null. */
    Player getPlayerExact(String name);

    /** The players online now. */
    java.util.Collection<? extends Player> getOnlinePlayers();

    /** The scheduler whose tasks run on the server thread. */
    BukkitScheduler getScheduler();

    /** True on the server (main) thread. */
    boolean isPrimaryThread();
}
