/*
 * Enforces client-version rules on a Bukkit server. onEnable wires up the config manager, the NMS
 * version lookup, this class as the login listener, the versiongate command and optional bStats
 * metrics. onLogin then vets each joining player, and checkOnlinePlayers sweeps players who are
 * already connected. Both checks use the same order: bypass permission, failed protocol detection
 * (-1), an unrecognised client string ("Unknown" or a "Protocol-" prefix), then
 * ConfigManager.isVersionAllowed, with the kick text chosen by the control mode.
 */
package me.ug88.versionmanager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import me.ug88.versionmanager.commands.VersionGateCommand;
import me.ug88.versionmanager.config.ConfigManager;
import me.ug88.versionmanager.nms.NMSHandler;
import me.ug88.versionmanager.utils.ConsoleColor;

import org.bstats.bukkit.Metrics;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin main class is also its own event listener; onEnable registers it with itself, so
 * onLogin only starts firing once configManager has been assigned.
 */
public final class VersionManager extends JavaPlugin implements Listener {

    /**
     * Built in onEnable and shared with VersionGateCommand; it supplies the messages, the spam
     * tracking and the allow/deny decision for both the login check and the online check.
     */
    private ConfigManager configManager;
    /**
     * Taken from ConfigManager once at enable time and handed out through getVersionMap.
     */
    private FileConfiguration versionMap;
    /**
     * Passed to the bStats Metrics constructor only when metrics-enabled is true, which is the
     * default.
     */
    private static final int BSTATS_PLUGIN_ID = 12345;

    @Override
    public void onEnable() {
        // Any exception thrown during setup reaches the catch below, which logs it as severe and
        // disables the plugin rather than leaving it half-started.
        try {
            // Save default config and version map
            saveDefaultConfig();
            // Passing false keeps an existing version_mappings.yml in the data folder instead of
            // overwriting edits made on the server; the copy happens before ConfigManager is
            // constructed.
            saveResource("version_mappings.yml", false);
            
            // Initialize config manager
            configManager = new ConfigManager(this);
            versionMap = configManager.getVersionMap();
            
            // Initialize NMS handler
            if (!NMSHandler.initialize(this)) {
                // A failed NMS setup only produces a warning, and enabling carries on with the
                // listener, command and metrics regardless.
                getLogger().warning("Failed to initialize NMS Handler. Some features may not work properly.");
            }
            
            // Register event listener
            getServer().getPluginManager().registerEvents(this, this);
            
            // Register command
            getCommand("versiongate").setExecutor(new VersionGateCommand(this, configManager));
            
            // Initialize Metrics (only if enabled in config)
            if (getConfig().getBoolean("metrics-enabled", true)) {
                // Create Metrics instance with direct plugin ID
                new Metrics(this, BSTATS_PLUGIN_ID);
            }
            
            getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[32mVersionGate has been enabled!"));
            getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[37mMade by \u001B[36mEXAMPLEDEV (EX01)"));
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable VersionGate", e);
            // After this, onDisable can run while configManager is still null, which its null
            // check allows for.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Clean up resources
        if (configManager != null) {
            // The null guard covers the case where onEnable failed before configManager was
            // assigned.
            configManager.cleanupSpamCache();
        }
        
        getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[31mVersionGate has been disabled!"));
        getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[37mMade by \u001B[36mEXAMPLEDEV (EX01)"));
    }

    /**
     * HIGH priority runs after LOW and NORMAL listeners, so a refusal set here replaces their
     * result; HIGHEST and MONITOR listeners still run later.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onLogin(PlayerLoginEvent event) {
        try {
            Player player = event.getPlayer();
            String playerName = player.getName();
            
            // Bypass checks for players with the versiongate.bypass permission
            if (player.hasPermission("versiongate.bypass")) {
                // A player holding both bypass permissions takes this silent return, so the debug
                // message in the bypass.login branch below only appears for players who have just
                // that permission.
                return;
            }
            
            // Check for specific bypass.login permission
            if (player.hasPermission("versiongate.bypass.login")) {
                if (getConfig().getBoolean("debug-mode", false)) {
                    getLogger().info("Player " + playerName + " bypassed version check with versiongate.bypass.login permission");
                }
                return;
            }
            
            // Check for spam
            if (getConfig().getBoolean("spam-prevention.enabled", true) && 
                configManager.isSpamming(playerName)) {
                // The cooldown is treated as milliseconds and shown as whole seconds through
                // integer division: 5000 becomes "5" and 2500 becomes "2".
                long cooldown = getConfig().getLong("spam-prevention.cooldown", 5000);
                String spamMessage = configManager.getMessage(
                    "spam-prevention", 
                    "{time}", String.valueOf(cooldown / 1000)
                );
                // The spam check runs before any NMS lookup, so a login refused as spam never
                // reaches the version checks.
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, spamMessage);
                return;
            }
            
            // Get version info using NMS handler
            int protocolVersion = NMSHandler.getProtocolVersion(player);
            // getProtocolVersion returns -1 when detection fails, and that is tested first, before
            // the client version string is examined at all.
            String clientVersion = NMSHandler.getClientVersion(player);
            
            // Debug logging
            if (getConfig().getBoolean("debug-mode", false)) {
                getLogger().info("Player: " + playerName);
                getLogger().info("Protocol Version: " + protocolVersion);
                getLogger().info("Client Version: " + clientVersion);
            }
            
            // If protocol version detection failed
            if (protocolVersion == -1) {
                // If version control is disabled, just allow the connection
                if (!configManager.isVersionControlEnabled()) {
                    // When version control is off, a failed detection never blocks the login;
                    // allow-unknown-versions is only consulted when control is on.
                    return;
                }
                
                // If allow-unknown-versions is enabled, allow the connection
                if (getConfig().getBoolean("allow-unknown-versions", true)) {
                    if (getConfig().getBoolean("debug-mode", false)) {
                        getLogger().info("Allowing unknown version for player: " + playerName);
                    }
                    return;
                }
                
                // Otherwise, block the connection
                String kickMessage = configManager.getMessage("version-detection-failed");
                // Reached only when version control is on and allow-unknown-versions is explicitly
                // false.
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);
                
                if (getConfig().getBoolean("debug-mode", false)) {
                    getLogger().warning("Failed to get protocol version for player: " + playerName);
                }
                return;
            }
            
            // If we have a valid protocol version but unknown client version
            if (clientVersion.equals("Unknown") || clientVersion.startsWith("Protocol-")) {
                // If version control is disabled or allow-unknown-versions is enabled, allow the
                // connection
                if (!configManager.isVersionControlEnabled() ||
                    getConfig().getBoolean("allow-unknown-versions", true)) {
                    // A known protocol paired with an unrecognised client string gets through when
                    // control is off or allow-unknown-versions is true (the default); a kick
                    // therefore needs control on and that option set to false.
                    return;
                }
                
                // Otherwise, block the connection
                String kickMessage = configManager.getMessage("version-unknown");
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);
                return;
            }
            
            // Check if the version is allowed
            if (!configManager.isVersionAllowed(clientVersion, protocolVersion)) {
                String kickMessage;
                // The mode is compared case-sensitively with "WHITELIST", so any other value,
                // lowercase "whitelist" included, selects the generic version-blocked text; this
                // choice only affects the wording, since isVersionAllowed already made the
                // decision.
                if (configManager.getVersionControlMode().equals("WHITELIST")) {
                    kickMessage = configManager.getMessage(
                        "version-whitelist-blocked", 
                        "{version}", clientVersion
                    );
                } else {
                    kickMessage = configManager.getMessage(
                        "version-blocked", 
                        "{version}", clientVersion
                    );
                }
                
                event.disallow(PlayerLoginEvent.Result.KICK_OTHER, kickMessage);
                
                // Logging of a refused login defaults to on and does not depend on debug-mode.
                if (getConfig().getBoolean("log-blocked-connections", true)) {
                    getLogger().info(
                        "Blocked connection from " + playerName + 
                        " (Version: " + clientVersion + ", Protocol: " + protocolVersion + ")"
                    );
                }
            }
            
        } catch (Exception e) {
            // Any exception from the checks above lands here. With allow-on-error true (the
            // default) the player is let in and the error is logged only in debug-mode; otherwise
            // it is always logged as severe and the login is refused.
            if (getConfig().getBoolean("allow-on-error", true)) {
                // Allow connection on error
                if (getConfig().getBoolean("debug-mode", false)) {
                    getLogger().log(Level.WARNING, "Error checking player version, allowing connection", e);
                }
            } else {
                // Block connection on error
                getLogger().log(Level.SEVERE, "Error checking player version", e);
                event.disallow(
                    PlayerLoginEvent.Result.KICK_OTHER, 
                    configManager.getMessage("version-detection-failed")
                );
            }
        }
    }
    
    /**
     * Checks all currently online players and kicks those using blocked versions
     * or versions that are not on the allowed list (when version control is enabled)
     */
    public void checkOnlinePlayers() {
        // Skip if version control is disabled or no players are online
        if (!configManager.isVersionControlEnabled() || getServer().getOnlinePlayers().isEmpty()) {
            // Unlike onLogin, the sweep returns at once when version control is off, so in the
            // unknown-version branches below only allow-unknown-versions decides the outcome.
            return;
        }
        
        // Read once so that the whole sweep uses a single debug setting.
        boolean isDebugMode = getConfig().getBoolean("debug-mode", false);
        
        if (isDebugMode) {
            getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[33mChecking online players for blocked versions..."));
        }
        
        // checkedPlayers counts every online player, bypassed players included, while
        // kickedPlayers counts the entries queued in playersToKick.
        int checkedPlayers = 0;
        int kickedPlayers = 0;
        StringBuilder detailsBuilder = new StringBuilder();
        // Kicks are collected here and carried out after the loop, so kickPlayer never changes the
        // online-player collection while it is being iterated.
        Map<Player, String> playersToKick = new HashMap<>();
        
        // Check all online players
        for (Player player : getServer().getOnlinePlayers()) {
            checkedPlayers++;
            String playerName = player.getName();
            
            // Skip players with bypass permission
            if (player.hasPermission("versiongate.bypass")) {
                // Only the general versiongate.bypass permission exempts online players;
                // versiongate.bypass.login is not checked in this sweep.
                if (isDebugMode) {
                    detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[32m" + playerName + "\u001B[90m" + " (Bypassed with permission)"));
                    detailsBuilder.append("\n");
                }
                continue;
            }
            
            // Each player is checked inside their own try block, so an exception affects only that
            // player and the sweep continues with the rest.
            try {
                // Get version info using NMS handler
                int protocolVersion = NMSHandler.getProtocolVersion(player);
                String clientVersion = NMSHandler.getClientVersion(player);
                
                if (isDebugMode) {
                    getLogger().info("Checking player: " + playerName + 
                            ", Version: " + clientVersion + 
                            ", Protocol: " + protocolVersion);
                }
                
                // If protocol version detection failed
                if (protocolVersion == -1) {
                    if (getConfig().getBoolean("allow-unknown-versions", true)) {
                        if (isDebugMode) {
                            detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[33m" + playerName + "\u001B[90m" + " (Unknown protocol version, allowed)"));
                            detailsBuilder.append("\n");
                        }
                        continue;
                    } else {
                        // Add to kick list
                        String kickMessage = configManager.getMessage("version-detection-failed");
                        // The map is keyed by Player, so each player holds at most one pending
                        // kick message.
                        playersToKick.put(player, kickMessage);
                        kickedPlayers++;
                        
                        if (isDebugMode) {
                            detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[31m" + playerName + "\u001B[90m" + " (Unknown protocol version, kicked)"));
                            detailsBuilder.append("\n");
                        }
                        continue;
                    }
                }
                
                // If we have a valid protocol version but unknown client version
                if (clientVersion.equals("Unknown") || clientVersion.startsWith("Protocol-")) {
                    if (getConfig().getBoolean("allow-unknown-versions", true)) {
                        if (isDebugMode) {
                            detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[33m" + playerName + "\u001B[90m" + " (Unknown client version, allowed)"));
                            detailsBuilder.append("\n");
                        }
                        continue;
                    } else {
                        // Add to kick list
                        String kickMessage = configManager.getMessage("version-unknown");
                        playersToKick.put(player, kickMessage);
                        kickedPlayers++;
                        
                        if (isDebugMode) {
                            detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[31m" + playerName + "\u001B[90m" + " (Unknown client version, kicked)"));
                            detailsBuilder.append("\n");
                        }
                        continue;
                    }
                }
                
                // Check if the version is allowed
                if (!configManager.isVersionAllowed(clientVersion, protocolVersion)) {
                    String kickMessage;
                    // Same case-sensitive mode test as in onLogin, so a login refusal and an
                    // online kick show the same wording.
                    if (configManager.getVersionControlMode().equals("WHITELIST")) {
                        kickMessage = configManager.getMessage(
                            "version-whitelist-blocked", 
                            "{version}", clientVersion
                        );
                    } else {
                        kickMessage = configManager.getMessage(
                            "version-blocked", 
                            "{version}", clientVersion
                        );
                    }
                    
                    // Add to kick list
                    playersToKick.put(player, kickMessage);
                    kickedPlayers++;
                    
                    if (isDebugMode) {
                        detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[31m" + playerName + "\u001B[90m" + 
                                " (Version: " + "\u001B[33m" + clientVersion + "\u001B[90m" + 
                                ", Protocol: " + "\u001B[33m" + protocolVersion + "\u001B[90m" + ", kicked)"));
                        detailsBuilder.append("\n");
                    }
                } else if (isDebugMode) {
                    detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[32m" + playerName + "\u001B[90m" + 
                            " (Version: " + "\u001B[32m" + clientVersion + "\u001B[90m" + 
                            ", Protocol: " + "\u001B[32m" + protocolVersion + "\u001B[90m" + ", allowed)"));
                    detailsBuilder.append("\n");
                }
            } catch (Exception e) {
                // If there's an error and allow-on-error is false, add to kick list
                if (!getConfig().getBoolean("allow-on-error", true)) {
                    // When allow-on-error is false, a check that throws is treated as a detection
                    // failure and the player is queued with that message.
                    String kickMessage = configManager.getMessage("version-detection-failed");
                    playersToKick.put(player, kickMessage);
                    kickedPlayers++;
                    
                    if (isDebugMode) {
                        detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[31m" + playerName + "\u001B[90m" + " (Error during check, kicked)"));
                        detailsBuilder.append("\n");
                    }
                } else if (isDebugMode) {
                    detailsBuilder.append(ConsoleColor.colorize("\u001B[90m- \u001B[33m" + playerName + "\u001B[90m" + " (Error during check, allowed)"));
                    detailsBuilder.append("\n");
                }
                
                if (isDebugMode) {
                    getLogger().log(Level.WARNING, "Error checking player version: " + playerName, e);
                }
            }
        }
        
        // Kick the collected players after the check loop
        for (Map.Entry<Player, String> entry : playersToKick.entrySet()) {
            // Each kick is wrapped on its own so that one failure doesn't stop the remaining
            // kicks; the failure warning only appears in debug-mode.
            try {
                entry.getKey().kickPlayer(entry.getValue());
                
                if (getConfig().getBoolean("log-blocked-connections", true)) {
                    // Uses the same log-blocked-connections switch as refused logins.
                    getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[31mKicked player " + entry.getKey().getName() + " (blocked version)"));
                }
            } catch (Exception e) {
                if (isDebugMode) {
                    getLogger().warning("Failed to kick player " + entry.getKey().getName() + ": " + e.getMessage());
                }
            }
        }
        
        // The summary prints when someone was kicked or debug-mode is on. checkedPlayers is always
        // above zero here, because an empty server returned early.
        if (checkedPlayers > 0 && (kickedPlayers > 0 || isDebugMode)) {
            getLogger().info(ConsoleColor.colorize("\u001B[90m\u001B[32mChecked \u001B[37m" + checkedPlayers + "\u001B[32m" + 
                    " players, kicked " + "\u001B[37m" + kickedPlayers + "\u001B[32m" + 
                    " players using blocked versions."));
            
            // Show detailed results in debug mode
            if (isDebugMode && detailsBuilder.length() > 0) {
                getLogger().info(ConsoleColor.colorize("\u001B[90mDetailed results:"));
                // trim removes the newline appended after the last detail entry.
                getLogger().info(detailsBuilder.toString().trim());
            }
        }
    }
    
    /**
     * Returns null if onEnable has not run yet or failed before configManager was assigned.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Like getConfigManager, this is null until onEnable gets past the config manager setup.
     */
    public FileConfiguration getVersionMap() {
        return versionMap;
    }
    
}
