/*
 * Stand-in for Paper's JavaPlugin (not served by any registry): the base class of a plugin's main
 * class, with its lifecycle callbacks. The stand-in server sets its name, server, folder and logger
 * through init when it loads the plugin.
 */
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Server server;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    /** Called by the server once, when it loads the plugin. */
    public final void init(String name, Server server, File dataFolder, Logger logger) {
        this.name = name;
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Called by the server when it sets the plugin enabled or disabled, around the callbacks. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        if (enabled) {
            onEnable();
            this.enabled = true;
        } else {
            this.enabled = false;
            onDisable();
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getSLF4JLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
