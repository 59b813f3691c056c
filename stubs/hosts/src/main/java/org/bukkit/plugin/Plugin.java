/*
 * Stand-in for Paper's plugin (not served by any registry): its name, server, data folder and
 * SLF4J logger.
 */
package org.bukkit.plugin;

import java.io.File;
import org.bukkit.Server;
import org.slf4j.Logger;

public interface Plugin {
    /** The name from the plugin's plugin.yml. */
    String getName();

    Server getServer();

    /** The plugin's own folder for its settings and data. */
    File getDataFolder();

    /** The logger that writes into the server log under the plugin's name. */
    Logger getSLF4JLogger();

    boolean isEnabled();
}
