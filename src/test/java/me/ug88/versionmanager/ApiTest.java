/*
 * Exercises the ConfigManager calls that other plug-ins reach through getConfigManager(), each
 * test on a TestServer whose folder was wiped first. Most tests change state through a
 * ConfigManager call or a console command. They then read the saved file back with t.file(...) to
 * see what was written, and check the kickMessage of players already joined to see whether the
 * change reached them. One test restarts on the same folder with fresh set to false, to show that
 * added mappings outlast a restart. The spam test sleeps five seconds.
 */
package me.ug88.versionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import me.ug88.versionmanager.config.ConfigManager;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** Jobs 10 to 14 and 16: the calls other plug-ins make through getConfigManager(), and their rules. */
class ApiTest {
    @Test
    void allVersionsAtOnce() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        ConfigManager config = t.config();
        StandInPlayer alice = t.server.join("Alice", 764);
        config.enableAllVersions();
        assertEquals(13, t.file("config.yml").getStringList("versions.enabled").size());
        // Alice joined on protocol 764, which the kick text below shows is read as 1.20.2;
        // enabling everything must leave her online.
        assertNull(alice.kickMessage);
        // Disabling all must empty versions.enabled, list all 13 under versions.disabled and kick
        // players already online, not only refuse later logins.
        config.disableAllVersions();
        assertEquals(List.of(), t.file("config.yml").getStringList("versions.enabled"));
        assertEquals(13, t.file("config.yml").getStringList("versions.disabled").size());
        assertEquals("§cMinecraft 1.20.2 is not allowed on this server.", alice.kickMessage);
    }

    @Test
    void versionRanges() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        ConfigManager config = t.config();
        // Ranges include both ends: 1.20.3 to 1.20.5 yields exactly the three versions 1.20.3,
        // 1.20.4 and 1.20.5.
        config.enableVersionRange("1.20.3", "1.20.5");
        assertEquals(Set.of("1.20.3", "1.20.4", "1.20.5"), Set.copyOf(config.getEnabledVersions()));
        config.disableVersionRange("1.21", "1.21.2");
        assertEquals(Set.of("1.21", "1.21.1", "1.21.2"), Set.copyOf(t.file("config.yml").getStringList("versions.disabled")));
        // A bound that is not a listed version, such as "latest" or the bare "1", throws
        // IllegalArgumentException instead of being skipped.
        assertThrows(IllegalArgumentException.class, () -> config.enableVersionRange("1.20", "latest"));
        assertThrows(IllegalArgumentException.class, () -> config.disableVersionRange("1", "1.21"));
    }

    @Test
    void versionStatusAndQueries() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        ConfigManager config = t.config();
        // The disable goes through the console but is read back through the API, so both paths
        // must share one state.
        t.console("/vg disable 1.20.2");
        assertEquals("DISABLED", config.getVersionStatus("1.20.2"));
        assertEquals("ENABLED", config.getVersionStatus("1.20.3"));
        // A version outside the known list reports INVALID, not DISABLED.
        assertEquals("INVALID", config.getVersionStatus("1.19.2"));
        assertFalse(config.isVersionEnabled("1.20.2"));
        assertFalse(config.isVersionAllowed("1.20.2", 764));
        assertTrue(config.isValidVersion("1.21"));
        assertEquals(13, config.getAvailableVersions().size());
        assertEquals(List.of("1.20.2"), config.getDisabledVersions());
        // getEnabledVersions() is empty even though 1.20.3 reports ENABLED, so ENABLED does not
        // need a listing under versions.enabled.
        assertEquals(List.of(), config.getEnabledVersions());
        assertEquals("1.20.3", config.getVersionFromProtocol(765));
        assertNull(config.getVersionFromProtocol(771));
        // Arguments after the key come in placeholder and value pairs; the trailing "{unused}" has
        // no value and must not break the call, and an unknown key yields an empty string.
        assertEquals("§cCould not enable 1.20: broken", config.getMessage("error-enable-version",
                "{version}", "1.20", "{error}", "broken", "{unused}"));
        assertEquals("", config.getMessage("no-such-message"));
    }

    @Test
    void globalSettings() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        t.console("/vg disable 1.20.2");
        // With control off, a version disabled a line earlier is let in; the default true in
        // getBoolean makes the check fail if the key was never written.
        t.config().setVersionControlEnabled(false);
        assertNull(t.server.join("Alice", 764).kickMessage);
        assertFalse(t.file("config.yml").getBoolean("global-version-control.enabled", true));
        t.config().setVersionControlEnabled(true);
        // In WHITELIST mode with versions.enabled empty, even 1.21.5 (770), which was never
        // disabled, is refused with the whitelist text.
        t.config().setVersionControlMode("WHITELIST");
        assertEquals("WHITELIST", t.file("config.yml").getString("global-version-control.mode"));
        assertEquals("§cMinecraft 1.21.5 is not on this server's list of allowed versions.",
                t.server.join("Bob", 770).kickMessage);
    }

    @Test
    void allowedVersionsAndProtocols() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        ConfigManager config = t.config();
        // Adding one allowed version writes to two files: the name into config.yml and its
        // protocol into version_mappings.yml.
        config.addAllowedVersion("1.22", 771);
        assertTrue(config.isProtocolAllowed(771));
        assertEquals(List.of("1.22"), t.file("config.yml").getStringList("allowed-versions"));
        assertEquals(771, t.file("version_mappings.yml").getInt("1.22"));
        t.server.disablePlugin(t.plugin);
        // Restart without wiping the folder, to show that the protocol mapping added above is read
        // back from disk.
        config = new TestServer(ApiTest.class, false, "1.20.4-R0.1-SNAPSHOT").config();
        assertTrue(config.isProtocolAllowed(771));
        config.removeAllowedVersion("1.22");
        assertFalse(config.isProtocolAllowed(771));
        // After removal, allowed-protocols in config.yml is empty and the 1.22 mapping is gone
        // from the mappings file.
        assertEquals(List.of(), t.file("config.yml").getStringList("allowed-protocols"));
        assertFalse(t.file("version_mappings.yml").contains("1.22"));
    }

    @Test
    void spamWindowLastsFiveSeconds() throws Exception {
        ConfigManager config = new TestServer(ApiTest.class).config();
        // The first call for a name records it and returns false; a second call within the window
        // returns true, and each name is tracked apart.
        assertFalse(config.isSpamming("Alice"));
        assertTrue(config.isSpamming("Alice"));
        assertFalse(config.isSpamming("Bob"));
        // Cleanup must not drop an entry that is still inside its window.
        config.cleanupSpamCache();
        assertTrue(config.isSpamming("Alice"));
        // After 5000 ms Alice is no longer counted, so the window lasts no longer than five
        // seconds.
        Thread.sleep(5000);
        assertFalse(config.isSpamming("Alice"));
    }

    @Test
    void isVersionAllowedByModeAndMappings() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        // Maps protocol 771 to 1.21.6 and disables that version, so both the name and the protocol
        // can be tested.
        t.addProtocolGroup("  771: [\"1.21.6\"]");
        t.setConfig("versions.disabled", List.of("1.20.2", "1.21.6"));
        ConfigManager config = t.config();
        assertFalse(config.isVersionAllowed("1.20.2", 999));
        assertTrue(config.isVersionAllowed("1.20.3", 999));
        // 1.21.6 is refused with 771, the protocol it is mapped to, but let in with 770. Once
        // allow-unknown-versions is false that mismatched pair is refused too, so it is judged as
        // an unknown version.
        assertFalse(config.isVersionAllowed("1.21.6", 771));
        assertTrue(config.isVersionAllowed("1.21.6", 770));
        // An unmapped protocol reported as "Protocol-772" is let in while unknown versions are
        // allowed, which is the default here.
        assertTrue(config.isVersionAllowed("Protocol-772", 772));
        t.setConfig("allow-unknown-versions", false);
        assertFalse(config.isVersionAllowed("1.21.6", 770));
        assertFalse(config.isVersionAllowed("Unknown", -1));
        assertFalse(config.isVersionAllowed("1.21.6-pre", 771));

        t.setConfig("global-version-control.mode", "WHITELIST");
        t.setConfig("versions.enabled", List.of("1.20.2", "1.21.6"));
        // In WHITELIST mode only names under versions.enabled pass, including 1.20.2, which is
        // also listed as disabled.
        assertTrue(config.isVersionAllowed("1.20.2", 764));
        assertTrue(config.isVersionAllowed("1.21.6", 771));
        assertFalse(config.isVersionAllowed("1.20.3", 765));
        t.setConfig("global-version-control.enabled", false);
        // With global control off every check passes, even "Unknown" with protocol -1.
        assertTrue(config.isVersionAllowed("1.20.3", 765));
        assertTrue(config.isVersionAllowed("Unknown", -1));
    }

    @Test
    void isValidVersionFallsBackToKnown120And121Patches() throws Exception {
        TestServer t = new TestServer(ApiTest.class);
        // Leaves a single protocol group, 770, so any other name accepted below has to come from
        // the fixed 1.20 and 1.21 patch rule, not from a mapping.
        Files.writeString(new File(t.dataFolder, "version_mappings.yml").toPath(), "protocol-groups:\n  770: [\"1.21.5\"]\n");
        t.config().reload();
        ConfigManager config = t.config();
        assertTrue(config.isValidVersion("1.21.5"));
        assertTrue(config.isValidVersion("1.21"));
        assertFalse(config.isValidVersion("1.20"));
        // Patches 1.20.1 to 1.20.6 are accepted without a mapping, while 1.20, 1.20.0 and 1.20.7
        // are not; on the 1.21 line only 1.21 itself is.
        assertTrue(config.isValidVersion("1.20.1"));
        assertTrue(config.isValidVersion("1.20.6"));
        assertFalse(config.isValidVersion("1.20.7"));
        assertFalse(config.isValidVersion("1.20.0"));
        assertFalse(config.isValidVersion("1.21.6"));
        assertFalse(config.isValidVersion("1.19.4"));
        assertFalse(config.isValidVersion("1"));
    }
}
