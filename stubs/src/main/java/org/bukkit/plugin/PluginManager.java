// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Stand-in for the server API: registers listeners and disables plug-ins.
 */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
