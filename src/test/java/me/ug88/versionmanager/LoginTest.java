/*
 * Checks the login gate: each join carries a protocol number, and the plug-in either lets the
 * player in or sets a kick message. Settings change through setConfig, which saves config.yml and
 * reloads ConfigManager, so each change is in force before the next join. Going by the kick texts,
 * 764 reads as 1.20.2 and 770 as 1.21.5. Protocol 0 makes the plug-in fall back to the server's
 * own version, and a protocol with no mapping follows allow-unknown-versions.
 */
package me.ug88.versionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import me.ug88.versionmanager.nms.NMSHandler;
import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** Job 2: the login gate, and the rules it rests on. */
class LoginTest {
    static final String BLOCKED = "§cMinecraft 1.20.2 is not allowed on this server.";
    static final String UNDETECTED = "§cYour client version could not be detected.";

    @Test
    void loginIsLetInOrRefusedByClientVersion() throws Exception {
        TestServer t = new TestServer(LoginTest.class);
        t.setConfig("versions.disabled", List.of("1.20.2"));
        assertNull(t.server.join("Alice", 770).kickMessage);
        assertEquals(BLOCKED, t.server.join("Bob", 764).kickMessage);
        // Each refusal is logged with the player's name, version and protocol while
        // log-blocked-connections is on, as it is by default.
        assertTrue(t.log.contains("Blocked connection from Bob (Version: 1.20.2, Protocol: 764)"));
        // A refused player does not remain among the online players.
        assertEquals(List.of("Alice"), t.server.getOnlinePlayers().stream().map(p -> p.getName()).toList());

        t.setConfig("log-blocked-connections", false);
        t.log.clear();
        assertEquals(BLOCKED, t.server.join("Carol", 764).kickMessage);
        assertTrue(t.log.isEmpty());
    }

    @Test
    void whitelistRefusesVersionsNotEnabled() throws Exception {
        TestServer t = new TestServer(LoginTest.class);
        t.setConfig("global-version-control.mode", "WHITELIST");
        t.setConfig("versions.enabled", List.of("1.21.5"));
        assertNull(t.server.join("Alice", 770).kickMessage);
        assertEquals("§cMinecraft 1.21.4 is not on this server's list of allowed versions.",
                t.server.join("Bob", 769).kickMessage);
    }

    @Test
    void bypassPermissionsLetAnyVersionIn() throws Exception {
        TestServer t = new TestServer(LoginTest.class);
        t.setConfig("versions.disabled", List.of("1.20.2"));
        t.setConfig("debug-mode", true);
        assertNull(t.server.join("Alice", 764, "versiongate.bypass").kickMessage);
        assertNull(t.server.join("Bob", 764, "versiongate.bypass.login").kickMessage);
        // With debug-mode on, a bypass is logged together with the permission node that granted
        // it.
        assertTrue(t.log.contains("Player Bob bypassed version check with versiongate.bypass.login permission"));
    }

    @Test
    void secondAttemptWithinTheWindowIsRefused() throws Exception {
        TestServer t = new TestServer(LoginTest.class);
        t.setConfig("versions.disabled", List.of("1.20.2"));
        t.setConfig("spam-prevention.cooldown", 3000);
        assertEquals(BLOCKED, t.server.join("Alice", 764).kickMessage);
        // Alice's second attempt is refused even on the allowed 770, because she is still inside
        // the window; the 3000 ms cooldown shows as "3 seconds".
        assertEquals("§cPlease wait 3 seconds before connecting again.", t.server.join("Alice", 770).kickMessage);
        // Bob has no attempt on record, so the cooldown does not touch him.
        assertNull(t.server.join("Bob", 770).kickMessage);

        t.setConfig("spam-prevention.enabled", false);
        // This is Bob's second join within the window, let in only because spam prevention is now
        // off.
        assertNull(t.server.join("Bob", 770).kickMessage);
    }

    @Test
    void unknownVersionsFollowAllowUnknownVersions() throws Exception {
        TestServer t = new TestServer(LoginTest.class);
        // 771 has no mapping, yet it is let in while allow-unknown-versions keeps its default.
        assertNull(t.server.join("Alice", 771).kickMessage);
        t.setConfig("allow-unknown-versions", false);
        assertEquals("§cYour client version is not known to this server.", t.server.join("Bob", 771).kickMessage);
        t.setConfig("global-version-control.enabled", false);
        // With global control off, even an unknown version is let in.
        assertNull(t.server.join("Carol", 771).kickMessage);
    }

    @Test
    void unreadableProtocolFallsBackToTheServersVersion() throws Exception {
        TestServer t = new TestServer(LoginTest.class, true, "1.21.4-R0.1-SNAPSHOT");
        t.console("/vg disable 1.21.4");
        // Protocol 0 cannot be read, so the 1.21.4 server's own version stands in for the client's
        // and is refused.
        assertEquals("§cMinecraft 1.21.4 is not allowed on this server.", t.server.join("Alice", 0).kickMessage);
    }

    @Test
    void laterPatchServersFallBackToTheirOwnLine() throws Exception {
        TestServer t = new TestServer(LoginTest.class, true, "1.21.8-R0.1-SNAPSHOT");
        t.console("/vg disable 1.21");
        // 1.21.8 has no entry of its own, so the check falls back to the base version 1.21 of the
        // same line.
        assertEquals("§cMinecraft 1.21 is not allowed on this server.", t.server.join("Alice", 0).kickMessage);
    }

    @Test
    void undetectedProtocolFollowsAllowUnknownVersions() throws Exception {
        TestServer t = new TestServer(LoginTest.class, true, "2.0-SNAPSHOT");
        StandInPlayer alice = t.server.join("Alice", 0);
        assertNull(alice.kickMessage);
        // A server version with no known line leaves the player at protocol -1 and the name
        // "Unknown", which passes while unknown versions are allowed.
        assertEquals(-1, NMSHandler.getProtocolVersion(alice));
        assertEquals("Unknown", NMSHandler.getClientVersion(alice));

        t.setConfig("allow-unknown-versions", false);
        assertEquals(UNDETECTED, t.server.join("Bob", 0).kickMessage);
        t.setConfig("global-version-control.enabled", false);
        assertNull(t.server.join("Carol", 0).kickMessage);
    }

    @Test
    void errorWhileCheckingFollowsAllowOnError() throws Exception {
        TestServer t = new TestServer(LoginTest.class);
        // A null mode is what makes the check fail here; with allow-on-error at its default the
        // join still goes through.
        t.config().setVersionControlMode(null);
        assertNull(t.server.join("Alice", 770).kickMessage);
        // Set on the live config with no reload, and the next join already obeys it, refusing with
        // the undetected-version text.
        t.plugin.getConfig().set("allow-on-error", false);
        assertEquals(UNDETECTED, t.server.join("Bob", 770).kickMessage);
        assertFalse(t.server.getOnlinePlayers().stream().anyMatch(p -> p.getName().equals("Bob")));
    }
}
