// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for the server API: the running server, as the plug-in sees it.
 */
public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    /** The server's own game version, e.g. "1.20.4-R0.1-SNAPSHOT". */
    String getBukkitVersion();

    PluginManager getPluginManager();
}
