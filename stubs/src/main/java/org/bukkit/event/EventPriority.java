// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.event;

/**
 * Stand-in for the server API: the order in which handlers see an event, lowest first, so a
 * later handler has the last word.
 */
public enum EventPriority {
    LOW, NORMAL, HIGH
}
