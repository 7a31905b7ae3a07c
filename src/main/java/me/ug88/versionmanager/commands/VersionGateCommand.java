/*
 * Handles the /vg command and its tab completion, dispatching the subcommands enable, disable,
 * list and reload to private handlers that read and change version state through ConfigManager. A
 * sender needs the admin or the general command permission to reach any subcommand, and enable,
 * disable and reload also need their own permission unless the sender is admin. Enable and disable
 * treat a two-part numeric argument such as "1.20" as a whole version line and anything else as
 * one version. Replies come from configured message templates, with {version} and {error}
 * placeholders filled per call.
 */
package me.ug88.versionmanager.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import me.ug88.versionmanager.VersionManager;
import me.ug88.versionmanager.config.ConfigManager;
import me.ug88.versionmanager.nms.NMSHandler;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Keeps no state besides its two collaborators, so every status it reports is read from
 * configManager at the moment of the command.
 */
public class VersionGateCommand implements CommandExecutor, TabCompleter {

    private final VersionManager plugin;
    private final ConfigManager configManager;

    public VersionGateCommand(VersionManager plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Every path returns true, including errors and bad usage, so Bukkit never falls back to
     * printing the command's usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check for admin or general command permission
        if (!sender.hasPermission("versiongate.admin") && !sender.hasPermission("versiongate.command")) {
            sender.sendMessage(configManager.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        try {
            // Only the subcommand name is lowercased; the version in args[1] is passed on exactly
            // as typed.
            switch (args[0].toLowerCase()) {
                case "enable":
                    // Check for enable permission
                    if (!sender.hasPermission("versiongate.command.enable") && 
                        !sender.hasPermission("versiongate.admin")) {
                        sender.sendMessage(configManager.getMessage("no-permission"));
                        return true;
                    }
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /vg enable <version>");
                        return true;
                    }
                    handleEnableVersion(sender, args[1]);
                    return true;

                case "disable":
                    // Check for disable permission
                    if (!sender.hasPermission("versiongate.command.disable") && 
                        !sender.hasPermission("versiongate.admin")) {
                        sender.sendMessage(configManager.getMessage("no-permission"));
                        return true;
                    }
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /vg disable <version>");
                        return true;
                    }
                    handleDisableVersion(sender, args[1]);
                    return true;

                case "list":
                    // No specific permission needed for list command
                    handleList(sender);
                    return true;

                case "reload":
                    // Check for reload permission
                    if (!sender.hasPermission("versiongate.command.reload") && 
                        !sender.hasPermission("versiongate.admin")) {
                        sender.sendMessage(configManager.getMessage("no-permission"));
                        return true;
                    }
                    handleReload(sender);
                    return true;

                // An unknown subcommand gets the help text rather than an error message.
                default:
                    sendHelp(sender);
                    return true;
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "An error occurred: " + e.getMessage());
            if (configManager.getConfig().getBoolean("debug-mode")) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Prints one header per version line and then one row per version on it, colouring each by
     * whether configManager reports it enabled.
     */
    private void handleList(CommandSender sender) {
        List<String> versions = configManager.getAvailableVersions();
        
        sender.sendMessage(ChatColor.GREEN + "Minecraft Version Status:");

        // Reversed String order puts later lines first, but it compares text, not numbers: "1.9"
        // sorts before "1.21" because '9' is greater than '2'. Within a group, versions keep the
        // order of getAvailableVersions.
        Map<String, List<String>> groupedVersions = new TreeMap<>((v1, v2) -> v2.compareTo(v1));
        for (String version : versions) {
            // "1.20.4" groups under "1.20"; "1.21", or a version with no dot, under itself.
            String majorVersion = version.indexOf('.') == version.lastIndexOf('.') ? version :
                                  version.substring(0, version.lastIndexOf('.'));
            groupedVersions.computeIfAbsent(majorVersion, k -> new ArrayList<>()).add(version);
        }

        for (Map.Entry<String, List<String>> entry : groupedVersions.entrySet()) {
            String majorVersion = entry.getKey();
            List<String> subVersions = entry.getValue();
            // Counts the enabled versions on this line; the same count feeds both the header
            // colour and the "n/m enabled" text.
            long enabledCount = subVersions.stream().filter(v -> configManager.isVersionEnabled(v)).count();

            // Red when none are enabled, green when all are, yellow otherwise; for example 2 of 5
            // enabled gives a yellow "1.20.x (2/5 enabled)".
            ChatColor majorColor = enabledCount == 0 ? ChatColor.RED :
                                   enabledCount == subVersions.size() ? ChatColor.GREEN : 
                                   ChatColor.YELLOW;
            
            sender.sendMessage(majorColor + majorVersion + ".x" + ChatColor.GRAY + " (" + enabledCount + "/" + subVersions.size() + " enabled)");

            for (String version : subVersions) {
                boolean enabled = configManager.isVersionEnabled(version);
                ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
                String status = enabled ? "Enabled" : "Disabled";
                sender.sendMessage(ChatColor.GRAY + "  - " + color + version + ChatColor.GRAY + " (" + status + ")");
            }
        }
    }

    /**
     * A two-part argument such as "1.21" always takes the line path, so it is never checked with
     * isValidVersion or enabled on its own here.
     */
    private void handleEnableVersion(CommandSender sender, String version) {
        try {
            // Check if it's a major version (format: X.X)
            if (version.matches("\\d+\\.\\d+")) {
                // When no available version is on the line, both checks are true and
                // enableVersionByMajor replies with its error.
                if (isAllVersionsEnabled(version) && !isAllVersionsDisabled(version)) {
                    sender.sendMessage(configManager.getMessage("version-major-already-enabled", "{version}", version));
                    return;
                }
                // Reached when the line is fully or partly disabled, or has no available version
                // at all.
                configManager.enableVersionByMajor(version);
                sender.sendMessage(configManager.getMessage("version-major-enabled", "{version}", version));
                return;
            }

            // A single version must pass isValidVersion before its enabled state is read or
            // changed.
            if (!configManager.isValidVersion(version)) {
                sender.sendMessage(configManager.getMessage("version-invalid", "{version}", version));
                return;
            }

            if (!configManager.isVersionEnabled(version)) {
                configManager.enableVersion(version);
                sender.sendMessage(configManager.getMessage("version-enabled", "{version}", version));
            } else {
                sender.sendMessage(configManager.getMessage("version-already-enabled", "{version}", version));
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + e.getMessage());
        } catch (Exception e) {
            sender.sendMessage(configManager.getMessage("error-enable-version", "{version}", version, "{error}", e.getMessage()));
            if (configManager.getConfig().getBoolean("debug-mode", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors handleEnableVersion with the checks reversed: the line path rejects only a line that
     * has versions and none of them enabled.
     */
    private void handleDisableVersion(CommandSender sender, String version) {
        try {
            // Check if it's a major version (format: X.X)
            if (version.matches("\\d+\\.\\d+")) {
                // When no available version is on the line, both checks are true and
                // disableVersionByMajor replies with its error.
                if (isAllVersionsDisabled(version) && !isAllVersionsEnabled(version)) {
                    sender.sendMessage(configManager.getMessage("version-major-already-disabled", "{version}", version));
                    return;
                }
                // Reached when at least one version on the line is enabled, or when the line has
                // no available version.
                configManager.disableVersionByMajor(version);
                sender.sendMessage(configManager.getMessage("version-major-disabled", "{version}", version));
                return;
            }

            if (!configManager.isValidVersion(version)) {
                sender.sendMessage(configManager.getMessage("version-invalid", "{version}", version));
                return;
            }

            // Only a version currently enabled is passed to disableVersion; otherwise the
            // already-disabled message is sent and nothing changes.
            if (configManager.isVersionEnabled(version)) {
                configManager.disableVersion(version);
                sender.sendMessage(configManager.getMessage("version-disabled", "{version}", version));
            } else {
                sender.sendMessage(configManager.getMessage("version-already-disabled", "{version}", version));
            }
        } catch (IllegalArgumentException e) {
            sender.sendMessage(ChatColor.RED + e.getMessage());
        } catch (Exception e) {
            sender.sendMessage(configManager.getMessage("error-disable-version", "{version}", version, "{error}", e.getMessage()));
            if (configManager.getConfig().getBoolean("debug-mode", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when every available version on the line majorVersion is enabled. It is also true
     * when none are on it.
     */
    private boolean isAllVersionsEnabled(String majorVersion) {
        // The prefix includes the dot so "1.2" does not match "1.20.4", while a version equal to
        // the line itself, such as "1.21", still counts as part of it.
        return configManager.getAvailableVersions().stream()
                .filter(v -> v.equals(majorVersion) || v.startsWith(majorVersion + "."))
                .allMatch(v -> configManager.isVersionEnabled(v));
    }

    /**
     * True when no available version on the line majorVersion is enabled. It is also true when
     * none are on it.
     */
    private boolean isAllVersionsDisabled(String majorVersion) {
        return configManager.getAvailableVersions().stream()
                .filter(v -> v.equals(majorVersion) || v.startsWith(majorVersion + "."))
                .noneMatch(v -> configManager.isVersionEnabled(v));
    }

    /**
     * Runs three steps in order: reload the config, reload the NMSHandler mappings, then call
     * plugin.checkOnlinePlayers. The success message is sent only after all three return; if a
     * later step throws, the earlier ones have already taken effect and reload-failed carries the
     * exception's message.
     */
    private void handleReload(CommandSender sender) {
        try {
            configManager.reload();
            NMSHandler.reloadMappings();
            plugin.checkOnlinePlayers();
            sender.sendMessage(configManager.getMessage("reload-success"));
        } catch (Exception e) {
            sender.sendMessage(configManager.getMessage("reload-failed", "{error}", e.getMessage()));
        }
    }

    /**
     * Uses fixed § colour codes rather than configured messages and lists every subcommand
     * whatever the sender's permissions.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("§b║ §fVersionGate Commands:");
        sender.sendMessage("§b║ §7/vg enable <version> §f- Enable a version");
        sender.sendMessage("§b║ §7/vg disable <version> §f- Disable a version");
        sender.sendMessage("§b║ §7/vg list §f- Show version status");
        sender.sendMessage("§b║ §7/vg reload §f- Reload configuration");
        sender.sendMessage("§b║");
        sender.sendMessage("§b║ §fMade §fby §3SAMPLEMAKER (SM01)");
    }

    /**
     * Senders holding only the narrower command permissions get no suggestions, since the check
     * here is for admin alone.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only provide tab completions if the player has admin permission
        if (!sender.hasPermission("versiongate.admin")) {
            return new ArrayList<>();
        }

        if (args.length == 1) {
            return filterCompletions(args[0], "enable", "disable", "list", "reload");
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("disable"))) {
            // Version suggestions, newest first
            Set<String> suggestions = new TreeSet<>((v1, v2) -> compareVersions(v2, v1));
            
            // Add available versions (specific versions like 1.20.4)
            suggestions.addAll(configManager.getAvailableVersions());

            // Add major versions (like 1.20) that could apply to all subversions
            for (String version : configManager.getAvailableVersions()) {
                // For "1.20.4" this adds "1.20"; for "1.21" it adds "1". A version with no dot
                // gives -1 and adds nothing.
                int lastDot = version.lastIndexOf('.');
                if (lastDot > 0) {
                    suggestions.add(version.substring(0, lastDot));
                }
            }

            // Manually add known versions in the 1.20 and 1.21 series
            suggestions.add("1.21.5");
            suggestions.add("1.21.4");
            suggestions.add("1.21.3");
            suggestions.add("1.21.2");
            suggestions.add("1.21.1");
            suggestions.add("1.21");
            suggestions.add("1.20.6");
            suggestions.add("1.20.5");
            suggestions.add("1.20.4");
            suggestions.add("1.20.3");
            suggestions.add("1.20.2");
            suggestions.add("1.20.1");
            suggestions.add("1.20");

            // The final list keeps the newest-first order of the set and keeps only entries
            // starting with what the player has typed.
            return filterCompletions(args[1], new ArrayList<>(suggestions));
        }

        // No suggestions for any other argument position or subcommand.
        return new ArrayList<>();
    }
    
    /**
     * Compares dot-separated parts as integers and returns their difference at the first part that
     * differs; for example "1.20.4" against "1.20.10" gives 4 - 10 = -6, while a plain String
     * compare would put "1.20.10" first.
     */
    private int compareVersions(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        
        for (int i = 0; i < Math.min(parts1.length, parts2.length); i++) {
            try {
                int num1 = Integer.parseInt(parts1[i]);
                int num2 = Integer.parseInt(parts2[i]);
                if (num1 != num2) {
                    return num1 - num2;
                }
            } catch (NumberFormatException e) {
                // If either part at the current position is not a number, the whole comparison
                // falls back to lexical String order.
                return v1.compareTo(v2);
            }
        }
        
        // When all shared parts are equal, the version with fewer parts sorts first, so "1.20"
        // sorts before "1.20.1".
        return parts1.length - parts2.length;
    }

    private List<String> filterCompletions(String prefix, String... options) {
        // Arrays.asList wraps the arguments in a fixed-size list, which the other overload returns
        // unchanged when the prefix is empty.
        return filterCompletions(prefix, Arrays.asList(options));
    }

    /**
     * Matching ignores case on both sides; an empty prefix returns the given list itself rather
     * than a filtered copy.
     */
    private List<String> filterCompletions(String prefix, List<String> options) {
        if (prefix.isEmpty()) {
            return options;
        }
        String lowercasePrefix = prefix.toLowerCase();
        return options.stream()
                .filter(option -> option.toLowerCase().startsWith(lowercasePrefix))
                .collect(Collectors.toList());
    }
}
