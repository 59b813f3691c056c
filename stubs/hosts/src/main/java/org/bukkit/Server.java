/*
 * Stand-in for Paper's server (not served by any registry): its plugins and its online players.
 */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    /** The manager of the server's plugins and event listeners. */
    PluginManager getPluginManager();

    /** The online player with exactly this name, or null. */
    Player getPlayerExact(String name);

    /** The players online now. */
    java.util.Collection<? extends Player> getOnlinePlayers();
}
