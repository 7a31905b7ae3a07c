// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.configuration.file;

/**
 * Stand-in for the server API: how a YamlConfiguration is saved.
 */
public class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    /** Text written as comment lines at the top of the file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** Whether values added with addDefault are written where the file has none. */
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) {
        this.copyDefaults = copyDefaults;
        return this;
    }
}
