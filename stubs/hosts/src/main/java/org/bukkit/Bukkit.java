/*
 * Stand-in for Paper's Bukkit entry point (not served by any registry): the one running server,
 * set by the stand-in server (stubs.paper.PaperServer) while it runs.
 */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server; throws while none runs. */
    public static Server getServer() {
        Server current = server;
        if (current == null) throw new IllegalStateException("No server is running");
        return current;
    }

    /** Sets the running server; null when it stops. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /** The running server's plugin manager. */
    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    /** The online player with this name, ignoring case, or null. */
    public static Player getPlayerExact(String name) {
        return getServer().getPlayerExact(name);
    }

    /** The players online now. */
    public static java.util.Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    /** The running server's scheduler. */
    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    /** True on the running server's main thread. */
    public static boolean isPrimaryThread() {
        return getServer().isPrimaryThread();
    }
}
