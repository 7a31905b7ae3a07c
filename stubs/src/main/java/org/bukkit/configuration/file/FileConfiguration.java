// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Stand-in for the server API: configuration that is read from and written to a file.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    public abstract void save(File file) throws IOException;
}
