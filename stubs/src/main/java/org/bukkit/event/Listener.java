// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.event;

/**
 * Stand-in for the server API: marks a class whose @EventHandler methods receive events.
 */
public interface Listener {
}
