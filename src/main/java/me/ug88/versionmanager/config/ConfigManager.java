package me.ug88.versionmanager.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.ug88.versionmanager.nms.NMSHandler;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds config.yml and version_mappings.yml state plus the enabled and disabled version sets.
 * Every mutator writes the sets back to disk through saveConfigs, so memory and files agree after
 * each call.
 */
public class ConfigManager {
    private final JavaPlugin plugin;
    private FileConfiguration config;
    private FileConfiguration versionMap;
    private final Set<String> allowedVersions;
    private final Set<Integer> allowedProtocols;
    private final File versionMapFile;
    /**
     * A concurrent map, so isSpamming and cleanupSpamCache can run on different threads without
     * extra locking.
     */
    private final Map<String, Long> lastConnectionAttempt;
    private static final long SPAM_THRESHOLD = 5000; // 5 seconds in milliseconds
    private boolean versionControlEnabled;
    private String versionControlMode;
    private String defaultAction;
    private final Set<String> enabledVersions;
    private final Set<String> disabledVersions;

     /**
      * Used with matches(), so the whole string must be two or three dot-separated numbers. "1.20"
      * and "1.20.1" pass; "1.20.1-pre" and "1" do not.
      */
     private static final Pattern VERSION_PATTERN = Pattern.compile(
        "(\\d+)\\.(\\d+)(?:\\.(\\d+))?"
    );
    
    /**
     * Creates a new ConfigManager instance.
     * Initializes all configuration-related collections and files.
     *
     * @param plugin The VersionGate plugin instance
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.allowedVersions = new HashSet<>();
        this.allowedProtocols = new HashSet<>();
        this.versionMapFile = new File(plugin.getDataFolder(), "version_mappings.yml");
        this.lastConnectionAttempt = new ConcurrentHashMap<>();
        this.enabledVersions = new HashSet<>();
        this.disabledVersions = new HashSet<>();
        // Runs last because it needs every collection and versionMapFile already assigned.
        reload();
    }
    
    /**
     * Reloads all configuration files and settings.
     * This includes:
     * - Main config.yml
     * - version_mappings.yml
     * - Version lists
     * - Global settings
     */
    public void reload() {
        // config.yml must be reloaded first. loadVersionMap reads debug-mode from it, and the list
        // and settings loaders read the fresh config object.
        plugin.reloadConfig();
        config = plugin.getConfig();
        loadVersionMap();
        loadVersionLists();
        loadGlobalSettings();
    }
    
    /**
     * Loads and validates the version mapping file.
     * Creates a new version_mappings.yml if it doesn't exist.
     * Errors are logged rather than thrown.
     */
    public void loadVersionMap() {
        try {
            if (!versionMapFile.exists()) {
                // Only reached when the file is absent, so the replace flag never overwrites an
                // edited mappings file.
                plugin.saveResource("version_mappings.yml", true);
            }
            // Assigned before validation, so the newly loaded file stays in use even when
            // validation throws.
            versionMap = YamlConfiguration.loadConfiguration(versionMapFile);
            validateVersionMap();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load version mappings: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                e.printStackTrace();
            }
        }
    }

    private void validateVersionMap() {
        // protocol-groups is required because every protocol lookup and version listing reads it.
        // A missing version-metadata section only produces a warning.
        if (!versionMap.isConfigurationSection("protocol-groups")) {
            throw new IllegalStateException("Invalid version_mappings.yml: Missing protocol-groups section");
        }
        
        if (!versionMap.isConfigurationSection("version-metadata")) {
            plugin.getLogger().warning("Missing version-metadata section in version_mappings.yml");
        }
        
        // Debug validation if enabled
        if (plugin.getConfig().getBoolean("debug-mode", false)) {
            Set<String> validVersions = new HashSet<>();
            
            if (versionMap.isConfigurationSection("protocol-groups")) {
                for (String protocolId : versionMap.getConfigurationSection("protocol-groups").getKeys(false)) {
                    // Collected into a set, so a version listed under several protocols counts
                    // once in the logged total.
                    validVersions.addAll(versionMap.getStringList("protocol-groups." + protocolId));
                }
            }
            
            plugin.getLogger().info("Loaded " + validVersions.size() + " valid versions from mappings");
        }
    }
    
    /**
     * Loads the lists of enabled and disabled versions from configuration.
     * Clears and repopulates the internal version tracking sets.
     */
    private void loadVersionLists() {
        // Cleared before refilling, so entries removed from config.yml do not linger after a
        // reload.
        enabledVersions.clear();
        disabledVersions.clear();
        
        List<String> enabled = config.getStringList("versions.enabled");
        List<String> disabled = config.getStringList("versions.disabled");
        
        enabledVersions.addAll(enabled);
        disabledVersions.addAll(disabled);

        // Read back what addAllowedVersion and removeAllowedVersion saved.
        allowedVersions.clear();
        allowedVersions.addAll(config.getStringList("allowed-versions"));
        allowedProtocols.clear();
        allowedProtocols.addAll(config.getIntegerList("allowed-protocols"));
    }
    
    /**
     * Loads global settings from the main configuration file.
     * Includes version control enabled state, mode, and default action.
     */
    private void loadGlobalSettings() {
        // Defaults when keys are missing: control on, BLACKLIST mode, ALLOW action.
        this.versionControlEnabled = config.getBoolean("global-version-control.enabled", true);
        // Mode is later compared with equals("WHITELIST"), which is case-sensitive. Any other
        // string, including "whitelist", behaves as blacklist.
        this.versionControlMode = config.getString("global-version-control.mode", "BLACKLIST");
        this.defaultAction = config.getString("global-version-control.default-action", "ALLOW");
    }
    
    /**
     * Checks if a player is spamming connection attempts.
     * Uses a fixed threshold period to prevent connection spam.
     *
     * @param playerName The name of the connecting player
     * @return true if the player is spamming connections
     */
    public boolean isSpamming(String playerName) {
        long currentTime = System.currentTimeMillis();
        Long lastAttempt = lastConnectionAttempt.get(playerName);
        
        // The timestamp is only refreshed on a non-spam attempt, so retries inside the window do
        // not extend it. Attempts at 0, 3000 and 5000 ms return false, true, false, because 5000
        // is not below the threshold.
        if (lastAttempt != null && (currentTime - lastAttempt) < SPAM_THRESHOLD) {
            return true;
        }
        
        lastConnectionAttempt.put(playerName, currentTime);
        return false;
    }
    
    /**
     * Cleans up old entries from the spam detection cache.
     * Removes entries older than 10 seconds.
     */
    public void cleanupSpamCache() {
        long currentTime = System.currentTimeMillis();
        // Drops entries older than 10000 ms. Entries aged 5000 to 10000 ms are kept but no longer
        // block anyone.
        lastConnectionAttempt.entrySet().removeIf(entry -> 
            (currentTime - entry.getValue()) > (SPAM_THRESHOLD * 2));
    }
    
    /**
     * Adds a new allowed version and protocol combination.
     * Saves the changes to configuration files.
     *
     * @param version The version string to allow
     * @param protocol The protocol number to allow
     */
    public void addAllowedVersion(String version, int protocol) {
        allowedVersions.add(version);
        allowedProtocols.add(protocol);
        config.set("allowed-versions", new ArrayList<>(allowedVersions));
        config.set("allowed-protocols", new ArrayList<>(allowedProtocols));
        // Bukkit treats '.' as a path separator, so a key like "1.20.1" is stored as nested
        // sections 1, 20, 1 rather than as a flat key.
        versionMap.set(version, protocol);
        saveConfigs();
    }
    
    /**
     * Removes an allowed version.
     * Updates both configuration files.
     *
     * @param version The version string to remove
     */
    public void removeAllowedVersion(String version) {
        allowedVersions.remove(version);
        // getInt returns 0 for a missing path, so 0 means no protocol is mapped and nothing is
        // removed from the protocol set.
        Integer protocol = versionMap.getInt(version);
        if (protocol != 0) {
            allowedProtocols.remove(protocol);
        }
        config.set("allowed-versions", new ArrayList<>(allowedVersions));
        config.set("allowed-protocols", new ArrayList<>(allowedProtocols));
        // Setting null deletes the path from the mapping file.
        versionMap.set(version, null);
        saveConfigs();
    }
    
    /**
     * Saves both the main config and version mappings file.
     * Logs any IO errors that occur during saving.
     */
    private void saveConfigs() {
        // Errors are logged, not rethrown, so callers continue with the in-memory state even when
        // a file was not written.
        try {
            plugin.saveConfig();
            versionMap.save(versionMapFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save configurations: " + e.getMessage());
        }
    }
    
    /**
     * Checks if a version is allowed based on current settings.
     * Takes into account:
     * - Version control enabled state
     * - Version control mode (Blacklist/Whitelist)
     * - Specific version settings
     * - Unknown version handling
     *
     * @param version The version string to check
     * @param protocol The protocol number to check
     * @return true if the version is allowed
     */
    public boolean isVersionAllowed(String version, int protocol) {
    	 // With control off, every version passes, including unknown ones.
    	 if (!versionControlEnabled) {
             return true;
         }
         
         // "Unknown" and "Protocol-" strings mean no version name was resolved. They follow
         // allow-unknown-versions, which defaults to true.
         if (version.equals("Unknown") || version.startsWith("Protocol-")) {
             return getConfig().getBoolean("allow-unknown-versions", true);
         }
         
         Matcher matcher = VERSION_PATTERN.matcher(version);
         if (!matcher.matches()) {
             return getConfig().getBoolean("allow-unknown-versions", true);
         }
         
         // The version's dots make this a nested path. For example, "1.20.1" is looked up as
         // version-metadata → 1 → 20 → 1.
         boolean versionDefined = versionMap.isConfigurationSection(
             "version-metadata") && 
             versionMap.isConfigurationSection("version-metadata." + version);
         
         // Metadata wins over protocol-groups. A version with metadata is judged by the lists even
         // when the client's protocol does not list it.
         if (versionDefined) {
             // WHITELIST needs an explicit enable. Any other mode allows everything not explicitly
             // disabled.
             return versionControlMode.equals("WHITELIST") ? 
                 enabledVersions.contains(version) : 
                 !disabledVersions.contains(version);
         }
         
         // Check if the protocol matches any version in the groups
         // This handles case-by-case versions that might use the same protocol
         if (versionMap.isConfigurationSection("protocol-groups")) {
             String protocolStr = String.valueOf(protocol);
             // Only the group keyed by the client's own protocol is consulted. A version listed
             // under another protocol number falls through to allow-unknown-versions.
             if (versionMap.isList("protocol-groups." + protocolStr)) {
                 List<String> groupVersions = versionMap.getStringList(
                     "protocol-groups." + protocolStr);
                 
                 // If the exact version is defined in this protocol group
                 if (groupVersions.contains(version)) {
                     return versionControlMode.equals("WHITELIST") ? 
                         enabledVersions.contains(version) : 
                         !disabledVersions.contains(version);
                 }
             }
         }

         // Handle unknown or unmapped versions based on allow-unknown-versions config
         return getConfig().getBoolean("allow-unknown-versions", true);
     }
    
    /**
     * Checks if a version matches any wildcard rules.
     * Supports version patterns ending with .*
     *
     * @param version The version to check against wildcard rules
     * @return true if the version matches a wildcard rule
     */
    private boolean isWildcardAllowed(String version) {
        for (String allowedVersion : allowedVersions) {
            if (allowedVersion.endsWith(".*")) {
                String prefix = allowedVersion.substring(0, allowedVersion.length() - 2);
                if (version.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Enables all supported versions.
     * Updates configuration and enables versions for Whitelist mode.
     * In Whitelist mode, kicks players using newly enabled versions.
     */
    public void enableAllVersions() {
        // Store previously disabled versions for Whitelist mode comparison
        List<String> previouslyDisabled = new ArrayList<>(disabledVersions);
        
        // Collect all unique versions from both mapping sections
        Set<String> allVersions = new HashSet<>();
        
        // Get all versions from version-mappings section
        if (versionMap.isConfigurationSection("version-mappings")) {
            // version-mappings is read as protocol → version string. This method is the only
            // reader of that section.
            for (String protocolId : versionMap.getConfigurationSection("version-mappings").getKeys(false)) {
                String version = versionMap.getString("version-mappings." + protocolId);
                if (version != null) {
                    allVersions.add(version);
                }
            }
        }
        
        // Get all versions from protocol groups
        if (versionMap.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMap.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMap.getStringList("protocol-groups." + protocolId);
                allVersions.addAll(groupVersions);
            }
        }
        
        // Update enabled versions list
        enabledVersions.addAll(allVersions);
        // The disabled list is emptied entirely, while the enabled list gains every version from
        // version-mappings and protocol-groups.
        disabledVersions.clear();
        
        // Save to config
        config.set("versions.enabled", new ArrayList<>(enabledVersions));
        config.set("versions.disabled", new ArrayList<>(disabledVersions));
        saveConfigs();
        
        // If in Whitelist mode, kick players who were blocked before
        if (versionControlMode.equals("WHITELIST")) {
            // Only versions that were explicitly disabled are kicked here, using the whitelist
            // message, and only in WHITELIST mode.
            for (String version : previouslyDisabled) {
                kickPlayersWithVersion(version, false);
            }
        }
    }
    
    /**
     * Disables all enabled versions.
     * Kicks players using any of the previously enabled versions.
     */
    public void disableAllVersions() {
        // Store the list of versions that were enabled for player kicking
        List<String> previouslyEnabled = new ArrayList<>(enabledVersions);
        
        // Move all currently enabled versions to disabled
        disabledVersions.addAll(enabledVersions);
        // In BLACKLIST mode this blocks only versions that were explicitly enabled. Unlisted
        // versions stay allowed because they never enter the disabled set.
        enabledVersions.clear();
        
        // Save to config
        config.set("versions.enabled", new ArrayList<>(enabledVersions));
        config.set("versions.disabled", new ArrayList<>(disabledVersions));
        saveConfigs();
        
        // Kick players for all previously enabled versions
        for (String version : previouslyEnabled) {
            kickPlayersWithVersion(version, true);
        }
    }
    
    /**
     * Checks if a version is enabled based on current control mode.
     *
     * @param version The version to check
     * @return true if the version is enabled
     */
    public boolean isVersionEnabled(String version) {
        // Follows the same list rules as isVersionAllowed but skips its format, metadata and
        // control-enabled checks.
        if (versionControlMode.equals("WHITELIST")) {
            return enabledVersions.contains(version);
        }
        return !disabledVersions.contains(version);
    }
    
    /**
     * Gets the current status of a version.
     * Validates version format before checking status.
     *
     * @param version The version to check
     * @return "ENABLED", "DISABLED", or "INVALID" (for invalid versions)
     */
    public String getVersionStatus(String version) {
        // Check if version exists in our mapping system
        if (!isValidVersion(version)) {
            // Both two-part lines such as "1.20" and full versions can pass this check.
            return "INVALID";
        }

        // Return status based on version control mode
        if (enabledVersions.contains(version)) {
            // The enabled set is checked first, so a version present in both lists reports
            // ENABLED.
            return "ENABLED";
        } else if (disabledVersions.contains(version)) {
            return "DISABLED";
        }
        
        // If version is not explicitly listed, use default behavior based on mode
        return versionControlMode.equals("WHITELIST") ? "DISABLED" : "ENABLED";
    }
    
    /**
     * Checks if a protocol number is in the allowed protocols list.
     *
     * @param protocol The protocol number to check
     * @return true if the protocol is allowed
     */
    public boolean isProtocolAllowed(int protocol) {
        // Filled from config.yml at start and reload. Only addAllowedVersion and
        // removeAllowedVersion change it in this class.
        return allowedProtocols.contains(protocol);
    }

    private boolean isValidMajorVersion(String majorVersion) {
        return MajorVersion.parse(majorVersion) != null;
    }

    private boolean isMajorVersionMatch(String version, MajorVersion major) {
        // Compares major and minor only. "1.20.4" matches line 1.20; "1.2.0" does not.
        Version parsed = Version.parse(version);
        return parsed != null && 
               parsed.getMajor() == major.getMajor() && 
               parsed.getMinor() == major.getMinor();
    }

    /**
     * Enables or disables version control globally.
     *
     * @param enabled true to enable version control
     */
    public void setVersionControlEnabled(boolean enabled) {
        config.set("global-version-control.enabled", enabled);
        this.versionControlEnabled = enabled;
        saveConfigs();
    }
    
    /**
     * Sets the version control mode.
     *
     * @param mode The mode to set (BLACKLIST or WHITELIST)
     */
    public void setVersionControlMode(String mode) {
        config.set("global-version-control.mode", mode);
        this.versionControlMode = mode;
        saveConfigs();
    }
    
    /**
     * Gets a message from the configuration with color codes translated.
     *
     * @param path The path to the message in config
     * @return The formatted message
     */
    public String getMessage(String path) {
        String message = config.getString("messages." + path, "");
        // A missing message yields an empty string, not null.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Gets a formatted message with placeholder replacements.
     *
     * @param path The path to the message in config
     * @param replacements Key-value pairs for placeholder replacement
     * @return The formatted message with replacements
     */
    public String getMessage(String path, String... replacements) {
        String message = getMessage(path);
        // Replacements are read as key/value pairs, and a trailing key without a value is ignored.
        // For example, ("{version}", "1.20.1", "{player}") replaces only {version}.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return message;
    }
    
    /**
     * Enables a specific version.
     * In Whitelist mode, allows players with this version to join.
     * Validates version before enabling.
     *
     * @param version The version to enable
     * @throws IllegalArgumentException if version is invalid
     */
    public void enableVersion(String version) {
        if (!isValidVersion(version)) {
            throw new IllegalArgumentException("Invalid version format or version not found in mappings: " + version);
        }

        // A two-part string is treated as a whole minor line and handed to enableVersionByMajor.
        // That method throws when no protocol-groups entry shares its major and minor, even if
        // isValidVersion accepted the string through version-metadata.
        String[] parts = version.split("\\.");
        
        // If this is a major version (e.g., "1.20")
        if (parts.length == 2) {
            enableVersionByMajor(version);
            return;
        }
        
        // Regular subversion handling
        disabledVersions.remove(version);
        enabledVersions.add(version);
        saveVersionLists();
        
        // Uses the whitelist message. Outside WHITELIST mode, enabling a version never kicks
        // anyone.
        if (versionControlMode.equals("WHITELIST")) {
            kickPlayersWithVersion(version, false);
        }
    }
    
    /**
     * Disables a specific version.
     * In Blacklist mode, prevents players with this version from joining.
     * Kicks affected players.
     * Validates version before disabling.
     *
     * @param version The version to disable
     * @throws IllegalArgumentException if version is invalid
     */
    public void disableVersion(String version) {
        if (!isValidVersion(version)) {
            throw new IllegalArgumentException("Invalid version format or version not found in mappings: " + version);
        }

        String[] parts = version.split("\\.");
        
        // If this is a major version (e.g., "1.20")
        if (parts.length == 2) {
            disableVersionByMajor(version); // Use existing method for major version handling
            return;
        }
        
        // Regular subversion handling
        enabledVersions.remove(version);
        disabledVersions.add(version);
        saveVersionLists();
        
        // Kicks in every mode, with the version-blocked message.
        kickPlayersWithVersion(version, true);
    }
    
    /**
     * Saves the current version lists to the configuration file.
     * Helper method to ensure consistent saving of version states.
     */
    private void saveVersionLists() {
        // Both lists are rewritten whole from HashSets, so entry order in the file is not stable.
        config.set("versions.enabled", new ArrayList<>(enabledVersions));
        config.set("versions.disabled", new ArrayList<>(disabledVersions));
        saveConfigs();
    }

    /**
     * Checks if a version string is valid based on the version mappings.
     * Validates both major versions (e.g., "1.20") and specific versions (e.g., "1.20.1").
     *
     * @param version The version string to validate
     * @return true if the version is known
     */
    public boolean isValidVersion(String version) {
        if (version == null || version.isEmpty()) {
            return false;
        }

        // Handle major version format (e.g., "1.20")
        String[] parts = version.split("\\.");
        // Single-part strings such as "1" are never valid.
        if (parts.length < 2) {
            return false;
        }

        // Check against version mappings
        if (versionMap.isConfigurationSection("version-metadata")) {
            String metadataPath = "version-metadata." + version;
            // contains() also accepts a metadata entry that is a plain value rather than a
            // section.
            if (versionMap.isConfigurationSection(metadataPath) || 
                versionMap.contains(metadataPath)) {
                return true;
            }
        }

        // Also check protocol groups for major version match
        if (versionMap.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMap.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMap.getStringList("protocol-groups." + protocolId);
                
                // Check for exact match
                if (groupVersions.contains(version)) {
                    return true;
                }

                // Check for major version match (e.g., "1.20" matches "1.20.x")
                if (parts.length == 2) {
                    // For a two-part input, any group entry starting with the input plus "."
                    // counts. The trailing dot keeps "1.2" from matching "1.20.1".
                    for (String groupVersion : groupVersions) {
                        if (groupVersion.startsWith(version + ".")) {
                            return true;
                        }
                    }
                }
            }
        }

        // Special handling for versions we know exist but might not be in mappings
        if (version.startsWith("1.20.") || version.startsWith("1.21.")) {
            // Fallback for three-part 1.20.x and 1.21.x versions absent from the mappings. Only
            // patches 1–6 and 1–5 pass: "1.21.5" is valid, while "1.21.6" and "1.20.0" are not.
            try {
                String[] versionParts = version.split("\\.");
                if (versionParts.length != 3) return false;

                int major = Integer.parseInt(versionParts[0]);
                int minor = Integer.parseInt(versionParts[1]);
                int patch = Integer.parseInt(versionParts[2]);

                // 1.20.x versions
                if (major == 1 && minor == 20) {
                    return patch >= 1 && patch <= 6;
                }

                // 1.21.x versions
                if (major == 1 && minor == 21) {
                    return patch >= 1 && patch <= 5;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }

        return false;
    }
    
    /**
     * Enables all versions in a given range.
     * Uses semantic versioning rules for range comparison.
     * Kicks affected players in Whitelist mode.
     *
     * @param startVersion The starting version of the range
     * @param endVersion The ending version of the range
     * @throws IllegalArgumentException if version range is invalid
     */
    public void enableVersionRange(String startVersion, String endVersion) {
        Version start = Version.parse(startVersion);
        Version end = Version.parse(endVersion);
        
        if (start == null || end == null) {
            throw new IllegalArgumentException("Invalid version range");
        }
        
        List<String> affectedVersions = new ArrayList<>();
        
        for (String version : getAvailableVersions()) {
            Version current = Version.parse(version);
            // Both bounds are inclusive and compared numerically. A two-part bound counts as patch
            // 0, so "1.20" to "1.20.4" covers 1.20.0 through 1.20.4.
            if (current != null && current.compareTo(start) >= 0 && current.compareTo(end) <= 0) {
                // Each version alone: enableVersion would take "1.21" as the whole 1.21 line.
                disabledVersions.remove(version);
                enabledVersions.add(version);
                affectedVersions.add(version);
            }
        }
        saveVersionLists();
        
        if (versionControlMode.equals("WHITELIST")) {
            for (String version : affectedVersions) {
                kickPlayersWithVersion(version, false);
            }
        }
    }
    
    /**
     * Disables all versions in a given range.
     * Uses semantic versioning rules for range comparison.
     * Kicks affected players.
     *
     * @param startVersion The starting version of the range
     * @param endVersion The ending version of the range
     * @throws IllegalArgumentException if version range is invalid
     */
    public void disableVersionRange(String startVersion, String endVersion) {
        Version start = Version.parse(startVersion);
        Version end = Version.parse(endVersion);
        
        if (start == null || end == null) {
            throw new IllegalArgumentException("Invalid version range");
        }
        
        List<String> affectedVersions = new ArrayList<>();
        
        for (String version : getAvailableVersions()) {
            Version current = Version.parse(version);
            if (current != null && current.compareTo(start) >= 0 && current.compareTo(end) <= 0) {
                // Each version alone: disableVersion would take "1.21" as the whole 1.21 line.
                enabledVersions.remove(version);
                disabledVersions.add(version);
                affectedVersions.add(version);
            }
        }
        saveVersionLists();
        
        for (String version : affectedVersions) {
            kickPlayersWithVersion(version, true);
        }
    }
    
    /**
     * Gets all available versions from the protocol-groups section
     * of the version mappings.
     *
     * @return List of all available version strings
     */
    public List<String> getAvailableVersions() {
        // A set removes versions listed under several protocols, so the returned order is not
        // fixed.
        Set<String> versions = new HashSet<>();
        
        // Add versions from protocol groups
        if (versionMap.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMap.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMap.getStringList("protocol-groups." + protocolId);
                versions.addAll(groupVersions);
            }
        }
        
        return new ArrayList<>(versions);
    }
    
    /**
     * Gets all explicitly enabled versions.
     *
     * @return List of enabled version strings
     */
    public List<String> getEnabledVersions() {
        return new ArrayList<>(enabledVersions);
    }
    
    /**
     * Gets all explicitly disabled versions.
     *
     * @return List of disabled version strings
     */
    public List<String> getDisabledVersions() {
        return new ArrayList<>(disabledVersions);
    }
    
    /**
     * Gets the version string associated with a protocol number.
     * Returns the first version mapped to the protocol.
     *
     * @param protocol The protocol number to look up
     * @return The version string or null if not found
     */
    public String getVersionFromProtocol(int protocol) {
        if (versionMap.isConfigurationSection("protocol-groups")) {
            String protocolStr = String.valueOf(protocol);
            if (versionMap.isList("protocol-groups." + protocolStr)) {
                List<String> versions = versionMap.getStringList("protocol-groups." + protocolStr);
                if (!versions.isEmpty()) {
                    // The first entry of the YAML list stands for the whole protocol group.
                    return versions.get(0);
                }
            }
        }
        return null;
    }
    
    /**
     * Kicks all online players using a specific version.
     * Used when a version state changes to enforce the new rules.
     * Logs the number of kicked players if blocked-connection logging is enabled.
     *
     * @param version The version to check
     * @param isDisabled Whether this is from a disable action
     */
    private void kickPlayersWithVersion(String version, boolean isDisabled) {
        // Returns early so no kick message is built when nobody is online.
        if (plugin.getServer().getOnlinePlayers().isEmpty()) return;
        
        String kickMessage = isDisabled ? 
            getMessage("version-blocked") : 
            getMessage("version-whitelist-blocked");
            
        kickMessage = kickMessage.replace("{version}", version);
        
        int kickedCount = 0;
        StringBuilder kickedPlayers = new StringBuilder();
        
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Players with versiongate.bypass are never kicked here.
            if (player.hasPermission("versiongate.bypass")) continue;
            
            try {
                String clientVersion = NMSHandler.getClientVersion(player);
                // Exact string match with the client version. No major-version or wildcard
                // matching happens here. After an enable, players the rules now allow stay.
                if (version.equals(clientVersion) && (isDisabled ||
                        !isVersionAllowed(clientVersion, NMSHandler.getProtocolVersion(player)))) {
                    player.kickPlayer(kickMessage);
                    kickedCount++;
                    if (kickedPlayers.length() > 0) kickedPlayers.append(", ");
                    kickedPlayers.append(player.getName());
                }
            } catch (Exception e) {
                // A failure for one player is logged and the loop continues with the rest.
                String errorMsg = "Failed to check/kick player " + player.getName() + ": " + e.getMessage();
                plugin.getLogger().warning(errorMsg);
                if (plugin.getConfig().getBoolean("debug-mode", false)) {
                    e.printStackTrace();
                }
            }
        }
        
        // Logged only when someone was kicked and log-blocked-connections is on, which defaults to
        // true.
        if (kickedCount > 0 && plugin.getConfig().getBoolean("log-blocked-connections", true)) {
            plugin.getLogger().info("Kicked " + kickedCount + " player(s) using version " + version + 
                (kickedPlayers.length() > 0 ? ": " + kickedPlayers.toString() : ""));
        }
    }

    /**
     * Disables all versions for a given major version (e.g., "1.20").
     * Handles version validation and player kicks using the same logic
     * as individual version changes.
     *
     * @param majorVersion The major version to disable (e.g., "1.20")
     * @throws IllegalArgumentException if the major version is invalid
     */
    public void disableVersionByMajor(String majorVersion) {
        // MajorVersion.parse reads "1" as 1.0 and ignores a patch part, so "1.20.4" disables all
        // of 1.20.
        MajorVersion major = MajorVersion.parse(majorVersion);
        if (major == null) {
            throw new IllegalArgumentException("Invalid major version: " + majorVersion);
        }

        List<String> versionsToDisable = new ArrayList<>();
        
        // Find all versions that match this major version
        if (versionMap.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMap.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMap.getStringList("protocol-groups." + protocolId);
                for (String version : groupVersions) {
                    Version parsed = Version.parse(version);
                    if (parsed != null && parsed.getMajor() == major.getMajor() && 
                        parsed.getMinor() == major.getMinor()) {
                        versionsToDisable.add(version);
                    }
                }
            }
        }

        // Throws before touching any set, so an unmatched line leaves state unchanged.
        if (versionsToDisable.isEmpty()) {
            throw new IllegalArgumentException("No versions found for major version: " + majorVersion);
        }

        // Disable each version one by one using the same logic as disableVersion
        for (String version : versionsToDisable) {
            // The sets are updated for every version before any kick, so the file is saved once
            // and kicks see the final lists.
            enabledVersions.remove(version);
            disabledVersions.add(version);
        }

        // Save all changes at once
        saveVersionLists();

        // Now kick players for each version using the existing kick logic
        for (String version : versionsToDisable) {
            kickPlayersWithVersion(version, true);
        }
    }

    /**
     * Enables all versions for a given major version (e.g., "1.20").
     * Handles version validation and player management using the same logic
     * as individual version changes.
     *
     * @param majorVersion The major version to enable (e.g., "1.20")
     * @throws IllegalArgumentException if the major version is invalid
     */
    public void enableVersionByMajor(String majorVersion) {
        if (!isValidMajorVersion(majorVersion)) {
            throw new IllegalArgumentException("Invalid major version: " + majorVersion);
        }

        List<String> versionsToEnable = new ArrayList<>();
        // Cannot be null here because isValidMajorVersion just parsed the same string.
        MajorVersion major = MajorVersion.parse(majorVersion);

        // Find all versions under this major version
        if (versionMap.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMap.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMap.getStringList("protocol-groups." + protocolId);
                for (String version : groupVersions) {
                    // The contains check keeps a version listed under several protocols from being
                    // added twice.
                    if (isMajorVersionMatch(version, major) && !versionsToEnable.contains(version)) {
                        versionsToEnable.add(version);
                    }
                }
            }
        }

        if (versionsToEnable.isEmpty()) {
            throw new IllegalArgumentException("No versions found for major version: " + majorVersion);
        }

        // Enable each version one by one using the same logic as enableVersion
        for (String version : versionsToEnable) {
            disabledVersions.remove(version);
            enabledVersions.add(version);
        }

        // Save all changes at once
        saveVersionLists();

        // For whitelist mode, kick players who were blocked by now-enabled versions
        if (versionControlMode.equals("WHITELIST")) {
            for (String version : versionsToEnable) {
                kickPlayersWithVersion(version, false);
            }
        }
    }

    // Getters for configuration values
    public FileConfiguration getConfig() { return config; }
    public FileConfiguration getVersionMap() { return versionMap; }
    /**
     * Returns the live internal set, unlike getEnabledVersions. Changes made by the caller alter
     * this manager's state but are not saved.
     */
    public Set<String> getAllowedVersions() { return allowedVersions; }
    public Set<Integer> getAllowedProtocols() { return allowedProtocols; }
    public boolean isVersionControlEnabled() { return versionControlEnabled; }
    public String getVersionControlMode() { return versionControlMode; }
    public String getDefaultAction() { return defaultAction; }
    
    /**
     * Internal class for handling major version parsing and comparison.
     * Used for version range and major version operations.
     */
    private static class MajorVersion {
        private final int major;
        private final int minor;

        private MajorVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }

        public int getMajor() { return major; }
        public int getMinor() { return minor; }

        /**
         * A null argument is not caught, since only NumberFormatException is handled. An empty
         * string splits into one empty part, so parse returns null.
         */
        public static MajorVersion parse(String version) {
            try {
                String[] parts = version.split("\\.");
                if (parts.length >= 2) {
                    return new MajorVersion(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1])
                    );
                } else if (parts.length == 1) {
                    // A single number is read with minor 0, so "1" becomes 1.0.
                    return new MajorVersion(Integer.parseInt(parts[0]), 0);
                }
                return null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Internal class for handling version parsing and comparison.
     * Supports semantic versioning for accurate version range operations.
     */
    private static class Version implements Comparable<Version> {
        private final int major;
        private final int minor;
        private final int patch;
        
        private Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }
        
        public int getMajor() { return major; }
        public int getMinor() { return minor; }
        public int getPatch() { return patch; }
        
        public static Version parse(String version) {
            try {
                String[] parts = version.split("\\.");
                // A missing minor throws ArrayIndexOutOfBoundsException, caught below, so "1"
                // returns null. Parts beyond the third are ignored.
                int major = Integer.parseInt(parts[0]);
                int minor = Integer.parseInt(parts[1]);
                // "1.20" parses as 1.20.0, so it sorts before 1.20.1.
                int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                return new Version(major, minor, patch);
            } catch (Exception e) {
                return null;
            }
        }
        
        @Override
        public int compareTo(Version other) {
            // Fields compare as numbers, so 1.9 sorts before 1.20, unlike a string comparison.
            if (this.major != other.major) {
                return Integer.compare(this.major, other.major);
            }
            if (this.minor != other.minor) {
                return Integer.compare(this.minor, other.minor);
            }
            return Integer.compare(this.patch, other.patch);
        }
        
        @Override
        public String toString() {
            // A zero patch is dropped, so 1.20.0 prints as "1.20".
            return major + "." + minor + (patch > 0 ? "." + patch : "");
        }
    }
}
