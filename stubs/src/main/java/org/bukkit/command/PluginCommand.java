// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the server API: a command that a plug-in declares in its plugin.yml. The server
 * runs it through the executor the plug-in sets, and completes it through that executor when it
 * is also a TabCompleter.
 */
public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return executor instanceof TabCompleter completer
                ? completer.onTabComplete(sender, this, alias, args)
                : List.of();
    }
}
