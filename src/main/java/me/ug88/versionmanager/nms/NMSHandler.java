/*
 * Works out which Minecraft protocol and client version each player is using, and maps version
 * strings to protocol numbers from a YAML file. The class loads once and records the server's
 * package suffix; initialize must then be called to store the plugin and load version_mappings.yml
 * into shared static state. getClientVersion calls getProtocolVersion, turns the number into a
 * version name through the mappings, and caches the result per player for five minutes.
 * getProtocolVersion tries the ViaVersion API first, then the server's own connection objects
 * through reflection, and last falls back to the server version.
 */
package me.ug88.versionmanager.nms;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class NMSHandler {
    /**
     * Matches suffixes such as "v1_20_R3"; splitting that on "_" gives ["v1","20","R3"], so
     * getMajorVersion returns 20.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("v\\d+_\\d+_R\\d+");
    private static final String nmsVersion;
    private static final int majorVersion;
    /**
     * Null until loadVersionMappings runs; each public lookup checks for null and returns its "not
     * found" value instead.
     */
    private static FileConfiguration versionMappings;
    /**
     * Set by initialize and used for logging, config and the data folder; the catch blocks that
     * log through it assume initialize has already run.
     */
    private static Plugin plugin;
    private static boolean initialized = false;
    
    /**
     * Keyed by player UUID and written only by getClientVersion, so getProtocolVersion hits this
     * cache only after getClientVersion has run for that player.
     */
    private static final Map<UUID, PlayerVersionInfo> playerVersionCache = new ConcurrentHashMap<>();

    static {
        // Runs when the class first loads, so a Bukkit server must already exist; the last package
        // segment of the server class becomes nmsVersion.
        String packageName = Bukkit.getServer().getClass().getPackage().getName();
        nmsVersion = packageName.substring(packageName.lastIndexOf('.') + 1);
        // Must come after nmsVersion is assigned, since getMajorVersion reads it; a suffix that
        // does not match the pattern yields -1.
        majorVersion = getMajorVersion();
    }

    /**
     * Calling it again after a success returns true without reloading; use reloadMappings to
     * re-read the file.
     */
    public static boolean initialize(Plugin pluginInstance) {
        if (initialized) {
            return true;
        }
        
        try {
            plugin = pluginInstance;
            // loadVersionMappings logs and catches its own exceptions, so a bad mapping file does
            // not reach the catch below and initialization still reports true, with
            // versionMappings possibly lacking protocol-groups.
            loadVersionMappings();
            initialized = true;
            return true;
        } catch (Exception e) {
            pluginInstance.getLogger().severe("Failed to initialize NMSHandler: " + e.getMessage());
            if (pluginInstance.getConfig().getBoolean("debug-mode", false)) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private static void loadVersionMappings() {
        try {
            File mappingFile = new File(plugin.getDataFolder(), "version_mappings.yml");
            if (!mappingFile.exists()) {
                // Copies the bundled default out of the plugin jar only when no file exists; false
                // keeps an edited file from being overwritten.
                plugin.saveResource("version_mappings.yml", false);
            }
            // Assigned before validation, so even when the check below throws, versionMappings
            // keeps the file that failed it.
            versionMappings = YamlConfiguration.loadConfiguration(mappingFile);
            // Validate loaded mappings format
            if (!versionMappings.isConfigurationSection("protocol-groups")) {
                throw new IllegalStateException("Invalid version_mappings.yml: Missing protocol-groups section");
            }
            // getKeys(false) counts only the direct children, that is one key per protocol group.
            int groupsCount = versionMappings.getConfigurationSection("protocol-groups").getKeys(false).size();
            plugin.getLogger().info("Loaded " + groupsCount + " protocol groups with version mappings");
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to load version mappings: " + e.getMessage());
            if (plugin.getConfig().getBoolean("debug-mode", false)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the file is re-read; entries already in playerVersionCache keep their old client
     * version until their five-minute age runs out.
     */
    public static void reloadMappings() {
        loadVersionMappings();
    }

    private static int getMajorVersion() {
        try {
            Matcher matcher = VERSION_PATTERN.matcher(nmsVersion);
            if (!matcher.find()) {
                return -1;
            }
            String version = matcher.group();
            // Index 1 of the "_"-split match is the minor number, for example 20 from "v1_20_R3";
            // the catch also covers a parse failure and returns -1.
            return Integer.parseInt(version.split("_")[1]);
        } catch (Exception e) {
            Bukkit.getLogger().warning("Failed to detect major version: " + e.getMessage());
            return -1;
        }
    }

    public static int getProtocolVersion(Player player) {
        // -1 is the shared "unknown" value that getClientVersion turns into "Unknown".
        if (player == null) return -1;
        
        UUID playerId = player.getUniqueId();
        PlayerVersionInfo cachedInfo = playerVersionCache.get(playerId);
        
        // 300000 ms is five minutes; older entries are ignored here but stay in the map until
        // getClientVersion replaces them.
        if (cachedInfo != null && System.currentTimeMillis() - cachedInfo.getTimestamp() < 300000) {
            return cachedInfo.getProtocolVersion();
        }
        
        try {
            try {
                // Reflection keeps ViaVersion an optional dependency: when the class is missing,
                // Class.forName throws and control drops to the older package name below.
                Class<?> viaAPI = Class.forName("com.viaversion.viaversion.api.Via");
                Object api = viaAPI.getMethod("getAPI").invoke(null);
                Object connection = api.getClass().getMethod("getConnection", UUID.class).invoke(api, player.getUniqueId());
                
                if (connection != null) {
                    Object protocolInfo = connection.getClass().getMethod("getProtocolInfo").invoke(connection);
                    if (protocolInfo != null) {
                        // invoke returns a boxed Integer, which the cast unboxes; a null result
                        // would throw and also fall through to the older API attempt.
                        int version = (int) protocolInfo.getClass().getMethod("getProtocolVersion").invoke(protocolInfo);
                        // Only positive values are accepted, so 0 or a negative version falls
                        // through to the reflection path instead of being returned.
                        if (version > 0) return version;
                    }
                }
            } catch (Exception ignored) {
                try {
                    Class<?> viaAPI = Class.forName("us.myles.ViaVersion.api.Via");
                    Object api = viaAPI.getMethod("getAPI").invoke(null);
                    Object connection = api.getClass().getMethod("getConnection", UUID.class).invoke(api, player.getUniqueId());
                    
                    if (connection != null) {
                        // The older API exposes the protocol version directly on the connection,
                        // without a separate protocol-info object.
                        int version = (int) connection.getClass().getMethod("getProtocolVersion").invoke(connection);
                        if (version > 0) return version;
                    }
                } catch (Exception ignored2) {}
            }

            // Each step of the chain handle, connection, network manager returns null on failure,
            // so any missing link skips straight to the server-version fallback.
            Object entityPlayer = getHandle(player);
            if (entityPlayer != null) {
                Object playerConnection = getConnection(entityPlayer);
                if (playerConnection != null) {
                    Object networkManager = getNetworkManager(playerConnection);
                    if (networkManager != null) {
                        try {
                            // getDeclaredField looks only at the network manager's own class, not
                            // its superclasses; setAccessible is needed because the field may be
                            // private.
                            Field version = networkManager.getClass().getDeclaredField("version");
                            version.setAccessible(true);
                            int protocolVersion = version.getInt(networkManager);
                            if (protocolVersion > 0) return protocolVersion;
                        } catch (Exception ignored) {}
                        
                        try {
                            Object channel = networkManager.getClass().getMethod("getChannel").invoke(networkManager);
                            if (channel != null) {
                                Object pipeline = channel.getClass().getMethod("pipeline").invoke(channel);
                                if (pipeline != null) {
                                    // Looks up the Netty pipeline handler registered under
                                    // "packet_handler" and reads a "version" field from it when
                                    // the network manager carries none.
                                    Object handler = pipeline.getClass().getMethod("get", String.class).invoke(pipeline, "packet_handler");
                                    if (handler != null) {
                                        Field version = handler.getClass().getDeclaredField("version");
                                        version.setAccessible(true);
                                        int protocolVersion = version.getInt(handler);
                                        if (protocolVersion > 0) return protocolVersion;
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            
            String serverVersion = Bukkit.getServer().getBukkitVersion();
            // This falls back to the server's own version, not the client's. Longer strings must
            // stay ahead of the shorter ones they start: "1.21.5" would also match "1.21", and
            // "1.20.6" would also match "1.20".
            if (serverVersion.startsWith("1.8")) return 47;
            else if (serverVersion.startsWith("1.9")) return 107;
            else if (serverVersion.startsWith("1.10")) return 210;
            else if (serverVersion.startsWith("1.11")) return 315;
            else if (serverVersion.startsWith("1.12")) return 340;
            else if (serverVersion.startsWith("1.13")) return 393;
            else if (serverVersion.startsWith("1.14")) return 477;
            else if (serverVersion.startsWith("1.15")) return 573;
            else if (serverVersion.startsWith("1.16")) return 735;
            else if (serverVersion.startsWith("1.17")) return 755;
            else if (serverVersion.startsWith("1.18")) return 757;
            else if (serverVersion.startsWith("1.19")) return 759;
            else if (serverVersion.startsWith("1.21.5")) return 770;
            else if (serverVersion.startsWith("1.21.4")) return 769;
            else if (serverVersion.startsWith("1.21.1")) return 767;
            else if (serverVersion.startsWith("1.21")) return 767;
            else if (serverVersion.startsWith("1.20.6")) return 766;
            else if (serverVersion.startsWith("1.20")) return 763;
            
            // Reached when the server version matches none of the prefixes above.
            return -1;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get protocol version", e);
            return -1;
        }
    }
    
    /**
     * The public getHandle is tried first; the declared, access-forced lookup is a second attempt
     * that also finds a non-public method on the concrete player class.
     */
    private static Object getHandle(Player player) {
        try {
            Method getHandle = player.getClass().getMethod("getHandle");
            return getHandle.invoke(player);
        } catch (Exception e) {
            try {
                Class<?> craftPlayerClass = player.getClass();
                Method getHandle = craftPlayerClass.getDeclaredMethod("getHandle");
                getHandle.setAccessible(true);
                return getHandle.invoke(player);
            } catch (Exception ex) {
                logDebug("Failed to get handle for player: " + player.getName(), ex);
                return null;
            }
        }
    }
    
    private static Object getConnection(Object entityPlayer) {
        try {
            Field connectionField = null;
            
            // Tried in order and the first name found wins; for each name a public field, which
            // may be inherited, is tried before a declared field of the class itself.
            String[] fieldNames = {"playerConnection", "b", "connection", "playerNetServerHandler"};
            for (String fieldName : fieldNames) {
                try {
                    connectionField = entityPlayer.getClass().getField(fieldName);
                    break;
                } catch (NoSuchFieldException ignored) {
                    try {
                        connectionField = entityPlayer.getClass().getDeclaredField(fieldName);
                        connectionField.setAccessible(true);
                        break;
                    } catch (NoSuchFieldException ignored2) {
                    }
                }
            }
            
            // Only when no name matched does this throw; the exception is caught below, logged in
            // debug mode, and turned into null.
            if (connectionField == null) {
                throw new Exception("Could not find PlayerConnection field");
            }
            
            return connectionField.get(entityPlayer);
        } catch (Exception e) {
            logDebug("Failed to get connection", e);
            return null;
        }
    }
    
    private static Object getNetworkManager(Object playerConnection) {
        try {
            Field networkManagerField = null;
            
            // Same lookup order as getConnection, over the candidate names used for the network
            // manager field on the connection object.
            String[] fieldNames = {"networkManager", "a", "connection", "netManager"};
            for (String fieldName : fieldNames) {
                try {
                    networkManagerField = playerConnection.getClass().getField(fieldName);
                    break;
                } catch (NoSuchFieldException ignored) {
                    try {
                        networkManagerField = playerConnection.getClass().getDeclaredField(fieldName);
                        networkManagerField.setAccessible(true);
                        break;
                    } catch (NoSuchFieldException ignored2) {
                    }
                }
            }
            
            if (networkManagerField == null) {
                throw new Exception("Could not find NetworkManager field");
            }
            
            return networkManagerField.get(playerConnection);
        } catch (Exception e) {
            logDebug("Failed to get networkManager", e);
            return null;
        }
    }
    
    /**
     * Silent unless debug-mode is true in the plugin config, which keeps expected reflection
     * misses out of normal logs.
     */
    private static void logDebug(String message, Exception e) {
        if (plugin != null && plugin.getConfig().getBoolean("debug-mode", false)) {
            plugin.getLogger().log(Level.WARNING, message, e);
        }
    }
    
    public static String getClientVersion(Player player) {        
        try {
            UUID playerId = player.getUniqueId();
            PlayerVersionInfo cachedInfo = playerVersionCache.get(playerId);
            // A cached name is returned without recomputing the protocol; both values were stored
            // together below.
            if (cachedInfo != null && System.currentTimeMillis() - cachedInfo.getTimestamp() < 300000) {
                return cachedInfo.getClientVersion();
            }
            
            int protocol = getProtocolVersion(player);
            // An unknown protocol is not cached, so the next call tries detection again.
            if (protocol == -1) return "Unknown";
            
            // Placeholder kept when no mapping matches; the startsWith check below uses this
            // prefix to tell whether a name was found yet.
            String clientVersion = "Protocol-" + protocol;
            
            if (versionMappings != null) {
                if (versionMappings.isConfigurationSection("version-metadata")) {
                    for (String version : versionMappings.getConfigurationSection("version-metadata").getKeys(false)) {
                        // For example, with protocol 763 the loop returns the first
                        // version-metadata key whose protocol entry is 763; a key without that
                        // entry reads as 0 and never matches a real protocol.
                        int versionProtocol = versionMappings.getInt("version-metadata." + version + ".protocol");
                        if (versionProtocol == protocol) {
                            clientVersion = version;
                            break;
                        }
                    }
                }
                if (clientVersion.startsWith("Protocol-")) {
                    if (versionMappings.isConfigurationSection("protocol-groups")) {
                        String protocolStr = String.valueOf(protocol);
                        // The group key is the protocol number as text, so protocol 763 looks up
                        // the list at "protocol-groups.763".
                        if (versionMappings.isList("protocol-groups." + protocolStr)) {
                            List<String> versions = versionMappings.getStringList("protocol-groups." + protocolStr);
                            if (!versions.isEmpty()) {
                                clientVersion = determineSpecificVersion(versions, protocol, player);
                            }
                        }
                    }
                }
            }
            
            // Only cached after a successful detection, with the current time as the start of its
            // five-minute life.
            playerVersionCache.put(playerId, new PlayerVersionInfo(protocol, clientVersion, System.currentTimeMillis()));
            
            return clientVersion;
        } catch (Exception e) {
            logDebug("Failed to get client version for player: " + player.getName(), e);
            return "Unknown";
        }
    }
    
    /**
     * Picks one name from a group that shares a protocol by checking the client brand reported
     * through ViaVersion, else takes the first entry.
     */
    private static String determineSpecificVersion(List<String> possibleVersions, int protocol, Player player) {
        if (possibleVersions.isEmpty()) {
            return "Protocol-" + protocol;
        }
        
        try {
            try {
                Class<?> viaAPI = Class.forName("com.viaversion.viaversion.api.Via");
                Object api = viaAPI.getMethod("getAPI").invoke(null);
                Object connection = api.getClass().getMethod("getConnection", UUID.class).invoke(api, player.getUniqueId());
                
                if (connection != null) {
                    Object protocolInfo = connection.getClass().getMethod("getProtocolInfo").invoke(connection);
                    if (protocolInfo != null) {
                        String brand = (String) protocolInfo.getClass().getMethod("getClientBrand").invoke(protocolInfo);
                        if (brand != null) {
                            for (String version : possibleVersions) {
                                // List order decides ties: with ["1.20", "1.20.1"] and a brand
                                // containing "1.20.1", the substring "1.20" matches first and is
                                // returned.
                                if (brand.contains(version)) {
                                    return version;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // ViaVersion not available, ignore
            }
            
            // Without ViaVersion or a matching brand, the first configured version in the group is
            // the answer.
            return possibleVersions.get(0);
        } catch (Exception e) {
            plugin.getLogger().warning("Error determining specific version: " + e.getMessage());
            return possibleVersions.get(0);
        }
    }

    /**
     * Splits on literal dots, so "1" gives one part and is rejected, while "1.20" and "1.20.4" go
     * on.
     */
    public static boolean isValidVersion(String version) {
        if (versionMappings == null) return false;
        
        String[] versionParts = version.split("\\.");
        if (versionParts.length < 2) return false;
        
        String majorMinor = versionParts[0] + "." + versionParts[1];
        // Three or more parts means an exact version such as "1.20.4", which must equal a group
        // entry exactly.
        boolean isExactVersion = versionParts.length > 2;
        
        if (versionMappings.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMappings.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMappings.getStringList("protocol-groups." + protocolId);
                
                for (String groupVersion : groupVersions) {
                    String[] groupParts = groupVersion.split("\\.");
                    if (groupParts.length < 2) continue;
                    
                    String groupMajorMinor = groupParts[0] + "." + groupParts[1];
                    
                    if (isExactVersion) {
                        if (groupVersion.equals(version)) {
                            return true;
                        }
                    } else {
                        // A two-part input such as "1.20" is valid only when some group lists a
                        // full version under it, like "1.20.4"; a bare "1.20" entry does not
                        // count.
                        if (groupMajorMinor.equals(majorMinor) && groupParts.length > 2) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Returns the first group, in key order, whose list contains the exact string; a partial
     * version such as "1.20" matches only if listed verbatim.
     */
    public static int getProtocolForVersion(String version) {
        if (versionMappings == null) return -1;
        if (versionMappings.isConfigurationSection("protocol-groups")) {
            for (String protocolId : versionMappings.getConfigurationSection("protocol-groups").getKeys(false)) {
                List<String> groupVersions = versionMappings.getStringList("protocol-groups." + protocolId);
                if (groupVersions.contains(version)) {
                    // A matching group key that is not numeric makes parseInt throw
                    // NumberFormatException out of this method.
                    return Integer.parseInt(protocolId);
                }
            }
        }
        return -1;
    }
    
    public static String getNmsVersion() {
        return nmsVersion;
    }
    
    /**
     * Immutable snapshot of one detection, with the time it was taken used for the five-minute
     * freshness check.
     */
    private static class PlayerVersionInfo {
        private final int protocolVersion;
        private final String clientVersion;
        private final long timestamp;
        
        public int getProtocolVersion() {
            return protocolVersion;
        }
        
        public String getClientVersion() {
            return clientVersion;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public PlayerVersionInfo(int protocolVersion, String clientVersion, long timestamp) {
            this.protocolVersion = protocolVersion;
            this.clientVersion = clientVersion;
            this.timestamp = timestamp;
        }
    }
}
