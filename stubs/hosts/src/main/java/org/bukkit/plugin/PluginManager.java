/*
 * Stand-in for Paper's plugin manager (not served by any registry): plugins by name, event
 * listeners and firing events to them.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The loaded plugin with this name, or null. */
    Plugin getPlugin(String name);

    /** Subscribes every {@code @EventHandler} method of {@code listener} on behalf of {@code plugin}. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls every handler whose parameter type accepts {@code event}, in registration order. */
    void callEvent(Event event);
}
