// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.command;

/**
 * Stand-in for the server API: runs a plug-in's command.
 */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
