/*
 * Checks /vg reload, the sweep over online players that follows it, and the static client-version
 * lookups in NMSHandler. editConfig only rewrites config.yml, so each change reaches the plug-in
 * through /vg reload or NMSHandler.reloadMappings(). After a reload, online players whom the new
 * rules refuse are kicked unless they hold a bypass node.
 */
package me.ug88.versionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.ug88.versionmanager.nms.NMSHandler;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/**
 * Jobs 7, 3 and 15: /vg reload, the online-player check after it, and the client-version lookup.
 * NMSHandler keeps its mappings and cache across the tests here, so each test uses its own protocols.
 */
class ReloadTest {
    @Test
    void reloadReadsBothFiles() throws Exception {
        TestServer t = new TestServer(ReloadTest.class);
        t.editConfig("allow-unknown-versions", false);
        t.editConfig("versions.disabled", List.of("1.21.5"));
        t.addProtocolGroup("  771: [\"1.21.6\"]");
        assertEquals(List.of("§aVersionGate configuration reloaded."), t.console("/vg reload"));
        // The reload also rereads version_mappings.yml: 771 now maps to 1.21.6, so Dave gets in
        // although unknown versions are refused.
        assertNull(t.server.join("Dave", 771).kickMessage);
        assertEquals("§cMinecraft 1.21.5 is not allowed on this server.", t.server.join("Eve", 770).kickMessage);
        assertTrue(t.config().isValidVersion("1.21.6"));
    }

    @Test
    void reloadKicksOnlinePlayersTheRulesNowBlock() throws Exception {
        TestServer t = new TestServer(ReloadTest.class);
        StandInPlayer alice = t.server.join("Alice", 764);
        StandInPlayer bob = t.server.join("Bob", 764, "versiongate.bypass");
        // 772 has no mapping, so Carol counts as unknown once allow-unknown-versions is turned
        // off.
        StandInPlayer carol = t.server.join("Carol", 772);
        StandInPlayer dan = t.server.join("Dan", 770);
        t.editConfig("versions.disabled", List.of("1.20.2"));
        t.editConfig("allow-unknown-versions", false);
        t.editConfig("debug-mode", true);
        t.console("/vg reload");
        assertEquals("§cMinecraft 1.20.2 is not allowed on this server.", alice.kickMessage);
        assertEquals("§cYour client version is not known to this server.", carol.kickMessage);
        assertNull(bob.kickMessage);
        assertNull(dan.kickMessage);
        assertEquals(List.of(bob, dan), List.copyOf(t.server.getOnlinePlayers()));
        // Four checked and two kicked: the bypassing Bob is counted among those checked but is
        // never kicked.
        assertTrue(t.log.contains("\u001B[90m\u001B[32mChecked \u001B[37m4\u001B[32m players, kicked \u001B[37m2"
                + "\u001B[32m players using blocked versions.\u001B[0m"));
        // The detailed breakdown appears only because debug-mode is on.
        assertTrue(t.log.contains("\u001B[90mDetailed results:\u001B[0m"));

        t.editConfig("global-version-control.enabled", false);
        t.editConfig("versions.disabled", List.of("1.21.5"));
        t.console("/vg reload");
        // With global control off, the reload kicks nobody even though Dan's 1.21.5 is now
        // disabled.
        assertNull(dan.kickMessage);
    }

    @Test
    void clientVersionLookupsAndTheirCache() throws Exception {
        TestServer t = new TestServer(ReloadTest.class);
        StandInPlayer alice = t.server.join("Alice", 765);
        assertEquals(765, NMSHandler.getProtocolVersion(alice));
        // Protocol 765 is shared by 1.20.3 and 1.20.4 in the default mappings, and the player is
        // reported as 1.20.3.
        assertEquals("1.20.3", NMSHandler.getClientVersion(alice));
        assertEquals("Protocol-999", NMSHandler.getClientVersion(t.server.join("Bob", 999)));
        // The reverse lookup maps any name in a group to that group's protocol, and returns -1 for
        // a name in no group.
        assertEquals(765, NMSHandler.getProtocolForVersion("1.20.4"));
        assertEquals(-1, NMSHandler.getProtocolForVersion("1.19"));
        assertTrue(NMSHandler.isValidVersion("1.20"));
        assertFalse(NMSHandler.isValidVersion("1.20.7"));
        assertFalse(NMSHandler.isValidVersion("1.19"));
        assertEquals("standin", NMSHandler.getNmsVersion());

        Path mappings = new File(t.dataFolder, "version_mappings.yml").toPath();
        // Removes 1.20.3 from protocol 765's group, so 765 now stands for 1.20.4 alone.
        Files.writeString(mappings, Files.readString(mappings).replace("[\"1.20.3\", \"1.20.4\"]", "[\"1.20.4\"]"));
        NMSHandler.reloadMappings();
        // Alice keeps her cached 1.20.3 after the mappings reload, while Carol, joining afterwards
        // on the same protocol, is read as 1.20.4.
        assertEquals("1.20.3", NMSHandler.getClientVersion(alice));
        assertEquals("1.20.4", NMSHandler.getClientVersion(t.server.join("Carol", 765)));
        assertEquals(-1, NMSHandler.getProtocolForVersion("1.20.3"));
    }
}
