// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.command;

/**
 * Stand-in for the server API: a command, handed to its executor with each run.
 */
public abstract class Command {
}
