/*
 * Checks start-up and shut-down of the plug-in. The tests run in method-name order, because the
 * first must be the JVM's first start. That test also restarts on the same folder with fresh set
 * to false, to check that a disabled version and metrics-enabled false from the earlier run are
 * honoured. The second test loads the plug-in from a plugin.yml with no commands, and expects
 * enabling to fail, be logged and end in the disable banner.
 */
package me.ug88.versionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.StandInServer;

/** Job 1: enable and disable. The first test is the JVM's first start, where NMSHandler loads. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EnableTest {
    @Test
    void enableWritesAndLoadsFilesThenDisableLogsBanner() throws Exception {
        TestServer first = new TestServer(EnableTest.class);
        File bStats = new File(first.dataFolder.getParentFile(), "bStats/config.yml");
        assertTrue(first.plugin.isEnabled());
        assertTrue(first.log.contains("Loaded 8 protocol groups with version mappings"));
        // The enabled banner is the second log message, wrapped in ANSI grey and green and ended
        // by the reset code.
        assertEquals("\u001B[90m\u001B[32mVersionGate has been enabled!\u001B[0m", first.log.get(1));
        assertTrue(first.file("version_mappings.yml").isList("protocol-groups.770"));
        assertTrue(bStats.exists());
        assertEquals(List.of("§cUsage: /vg enable <version>"), first.console("/vg enable"));
        first.console("/vg disable 1.20.2");
        first.server.disablePlugin(first.plugin);
        assertTrue(first.log.contains("\u001B[90m\u001B[31mVersionGate has been disabled!\u001B[0m"));

        // The plug-in is already disabled, so this edit is only seen at the next start.
        first.editConfig("metrics-enabled", false);
        // Deleting the bStats file first means its absence after the restart shows that metrics
        // stayed off.
        Files.delete(bStats.toPath());
        TestServer second = new TestServer(EnableTest.class, false, "1.20.4-R0.1-SNAPSHOT");
        assertEquals(List.of("1.20.2"), second.config().getDisabledVersions());
        assertFalse(bStats.exists());
        assertTrue(second.server.join("Alice", 764).kickMessage.contains("1.20.2"));
    }

    @Test
    void failureWhileEnablingIsLoggedAndDisablesThePlugin() throws Exception {
        File noCommands = new File("target/servers/no-commands");
        noCommands.mkdirs();
        Files.writeString(new File(noCommands, "plugin.yml").toPath(),
                "name: VersionGate\nmain: me.ug88.versionmanager.VersionManager\n");
        TestServer fresh = new TestServer(EnableTest.class);
        StandInServer server = new StandInServer(new File("target/servers/no-commands/plugins"), "1.20.4");
        VersionManager plugin = (VersionManager) server.load(noCommands);
        // Cleared so the failure message is at index 0; both servers' plug-ins log through the one
        // "VersionGate" logger that fresh's handler records.
        fresh.log.clear();
        server.enable();
        assertFalse(plugin.isEnabled());
        assertEquals("Failed to enable VersionGate", fresh.log.get(0));
        assertTrue(fresh.log.contains("\u001B[90m\u001B[31mVersionGate has been disabled!\u001B[0m"));
    }
}
