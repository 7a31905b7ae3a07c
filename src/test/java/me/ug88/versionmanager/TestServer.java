package me.ug88.versionmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import me.ug88.versionmanager.config.ConfigManager;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.StandInServer;

/**
 * The plug-in from target/classes, run by the stand-in server in plugins/ under a folder of the
 * test class's own. NMSHandler is static, so each test class runs in a JVM of its own.
 */
final class TestServer {
    final StandInServer server;
    final VersionManager plugin;
    final File dataFolder;
    /** The plug-in's log messages since this start. */
    final List<String> log = new ArrayList<>();

    /** Starts with fresh files, on a 1.20.4 server. */
    TestServer(Class<?> testClass) throws Exception {
        this(testClass, true, "1.20.4-R0.1-SNAPSHOT");
    }

    TestServer(Class<?> testClass, boolean fresh, String bukkitVersion) throws Exception {
        File plugins = new File("target/servers/" + testClass.getSimpleName() + "/plugins");
        if (fresh && plugins.exists()) {
            try (Stream<Path> paths = Files.walk(plugins.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        server = new StandInServer(plugins, bukkitVersion);
        Logger logger = Logger.getLogger("VersionGate");
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin = (VersionManager) server.load(new File("target/classes"));
        dataFolder = plugin.getDataFolder();
        server.enable();
    }

    ConfigManager config() {
        return plugin.getConfigManager();
    }

    /** The console's replies to one command line. */
    List<String> console(String line) {
        int from = server.console.messages.size();
        server.dispatch(server.console, line);
        return List.copyOf(server.console.messages.subList(from, server.console.messages.size()));
    }

    /** Sets a value in config.yml, as an admin would with the file alone. */
    void editConfig(String path, Object value) throws IOException {
        YamlConfiguration config = file("config.yml");
        config.set(path, value);
        config.save(new File(dataFolder, "config.yml"));
    }

    /** Sets a value in config.yml, then reloads ConfigManager from it. */
    void setConfig(String path, Object value) throws IOException {
        editConfig(path, value);
        config().reload();
    }

    YamlConfiguration file(String name) {
        return YamlConfiguration.loadConfiguration(new File(dataFolder, name));
    }

    /** Adds a line to version_mappings.yml under protocol-groups, e.g. "  771: [\"1.21.6\"]". */
    void addProtocolGroup(String line) throws IOException {
        Path mappings = new File(dataFolder, "version_mappings.yml").toPath();
        Files.writeString(mappings, Files.readString(mappings).replace("protocol-groups:\n", "protocol-groups:\n" + line + "\n"));
    }
}
