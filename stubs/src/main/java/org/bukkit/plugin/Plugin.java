// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stand-in for the server API: a loaded plug-in.
 */
public interface Plugin {
    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    FileConfiguration getConfig();

    /** Copies a file from the plug-in's jar into its data folder; an existing file is kept unless replace. */
    void saveResource(String name, boolean replace);
}
