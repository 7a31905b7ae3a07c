/*
 * Drives /vg through TestServer.console for the console and server.dispatch for players, checking
 * the reply lines, the saved config.yml and the kicks of players already online. A bare major line
 * such as 1.21 or 1.20 acts on every version of that line at once, with its own replies for the
 * already-done case. In the permission test, a player holding versiongate.command and
 * versiongate.command.disable may disable but neither enable nor reload, and a holder of
 * versiongate.admin may enable. Tab completion is given to the console but not to a player holding
 * only versiongate.command.
 */
package me.ug88.versionmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.StandInPlayer;

/** Jobs 4, 5, 6, 8 and 9: /vg enable, disable, list, help and permissions, tab completion. */
class CommandTest {
    @Test
    void enableRepliesSavesAndKeepsThePlayersItAllowsInWhitelistMode() throws Exception {
        TestServer t = new TestServer(CommandTest.class);
        t.console("/vg disable 1.20.2");
        // Enabling moves 1.20.2 from versions.disabled to versions.enabled rather than only
        // removing it from the disabled list.
        assertEquals(List.of("§aVersion 1.20.2 enabled."), t.console("/vg enable 1.20.2"));
        assertEquals(List.of("1.20.2"), t.file("config.yml").getStringList("versions.enabled"));
        assertEquals(List.of(), t.file("config.yml").getStringList("versions.disabled"));
        assertEquals(List.of("§eVersion 1.20.2 is already enabled."), t.console("/vg enable 1.20.2"));
        assertEquals(List.of("§cUnknown version: 1.19.2"), t.console("/vg enable 1.19.2"));
        // From fresh files every 1.21 version already counts as enabled, so the whole-line form
        // replies with the already-enabled text.
        assertEquals(List.of("§eAll 1.21 versions are already enabled."), t.console("/vg enable 1.21"));
        t.console("/vg disable 1.21");
        // The sub-command name is matched regardless of case.
        assertEquals(List.of("§aAll 1.21 versions enabled."), t.console("/vg ENABLE 1.21"));
        // Seven enabled: the six 1.21 versions just enabled, plus 1.20.2 from earlier.
        assertEquals(7, t.config().getEnabledVersions().size());

        StandInPlayer alice = t.server.join("Alice", 766);
        StandInPlayer bob = t.server.join("Bob", 763);
        t.setConfig("global-version-control.mode", "WHITELIST");
        // Alice (766) and Bob (763) must still be online after 1.20.5 and the whole 1.20 line are
        // enabled in WHITELIST mode.
        t.console("/vg enable 1.20.5");
        t.console("/vg enable 1.20");
        assertNull(alice.kickMessage);
        assertNull(bob.kickMessage);
    }

    @Test
    void disableRepliesSavesAndKicks() throws Exception {
        TestServer t = new TestServer(CommandTest.class);
        StandInPlayer alice = t.server.join("Alice", 764);
        StandInPlayer bob = t.server.join("Bob", 770);
        // Only Alice, on the disabled version, is kicked; Bob on 770 stays until his own line is
        // disabled.
        assertEquals(List.of("§aVersion 1.20.2 disabled."), t.console("/vg disable 1.20.2"));
        assertEquals("§cMinecraft 1.20.2 is not allowed on this server.", alice.kickMessage);
        assertNull(bob.kickMessage);
        assertEquals(List.of("§eVersion 1.20.2 is already disabled."), t.console("/vg disable 1.20.2"));
        assertEquals(List.of("§aAll 1.21 versions disabled."), t.console("/vg disable 1.21"));
        assertEquals("§cMinecraft 1.21.5 is not allowed on this server.", bob.kickMessage);
        // Seven disabled: 1.20.2 plus the six 1.21 versions, matching the 6/6 count that /vg list
        // shows for 1.21.x.
        assertEquals(7, t.file("config.yml").getStringList("versions.disabled").size());
        assertEquals(List.of("§eAll 1.21 versions are already disabled."), t.console("/vg disable 1.21"));
        // 1.20.9 is refused as unknown even though its 1.20 line exists.
        assertEquals(List.of("§cUnknown version: 1.20.9"), t.console("/vg disable 1.20.9"));
    }

    @Test
    void majorLineWithNoVersionsSendsTheErrorText() throws Exception {
        TestServer t = new TestServer(CommandTest.class);
        // "1.2" begins both "1.20" and "1.21" but matches neither, so a line is found by its whole
        // major number, not by text prefix.
        assertEquals(List.of("§cNo versions found for major version: 1.2"), t.console("/vg disable 1.2"));
        t.console("/vg disable 1.20.2");
        assertEquals(List.of("§cNo versions found for major version: 1.2"), t.console("/vg enable 1.2"));
    }

    @Test
    void listGroupsVersionsByMajorLineNewestFirst() throws Exception {
        TestServer t = new TestServer(CommandTest.class);
        // Disabling all of 1.20 gives the 0/7 count in the list output below.
        t.console("/vg disable 1.20");
        List<String> list = t.console("/vg list");
        assertEquals("§aMinecraft Version Status:", list.get(0));
        assertEquals(List.of("§a1.21.x§7 (6/6 enabled)", "§c1.20.x§7 (0/7 enabled)"),
                list.stream().filter(line -> line.contains(".x")).toList());
        assertTrue(list.contains("§7  - §c1.20.2§7 (Disabled)"));
        assertTrue(list.contains("§7  - §a1.21§7 (Enabled)"));
        // Sixteen lines: one header, two line headers and thirteen version lines, listed newest
        // line first.
        assertEquals(16, list.size());
    }

    @Test
    void helpUsageAndPermissions() throws Exception {
        TestServer t = new TestServer(CommandTest.class);
        List<String> help = t.console("/vg");
        assertEquals("§b║ §fVersionGate Commands:", help.get(0));
        // A bare /vg, and the alias with an unknown sub-command, both give the same help text.
        assertEquals(help, t.console("/versiongate nothing"));
        assertEquals(List.of("§cUsage: /vg disable <version>"), t.console("/vg disable"));

        StandInPlayer guest = t.server.join("Guest", 770);
        StandInPlayer mod = t.server.join("Mod", 770, "versiongate.command", "versiongate.command.disable");
        StandInPlayer admin = t.server.join("Admin", 770, "versiongate.admin");
        String noPermission = "§cYou do not have permission to do that.";
        t.server.dispatch(guest, "/vg list");
        t.server.dispatch(mod, "/vg enable 1.20.2");
        t.server.dispatch(mod, "/vg reload");
        assertEquals(List.of(noPermission), guest.messages);
        assertEquals(List.of(noPermission, noPermission), mod.messages);
        t.server.dispatch(mod, "/vg disable 1.20.2");
        t.server.dispatch(admin, "/vg enable 1.20.2");
        // Index 2, because the mod's two denied attempts already filled the first two message
        // slots.
        assertEquals("§aVersion 1.20.2 disabled.", mod.messages.get(2));
        assertEquals(List.of("§aVersion 1.20.2 enabled."), admin.messages);
    }

    @Test
    void tabCompletesForAdminsOnlyNewestFirst() throws Exception {
        TestServer t = new TestServer(CommandTest.class);
        // Sub-commands are offered in a fixed order, and the typed prefix "D" matches regardless
        // of case.
        assertEquals(List.of("enable", "disable", "list", "reload"), t.server.tabComplete(t.server.console, "/vg "));
        assertEquals(List.of("disable"), t.server.tabComplete(t.server.console, "/vg D"));
        // Versions on the typed line are offered newest first.
        assertEquals(List.of("1.21.5", "1.21.4", "1.21.3", "1.21.2", "1.21.1", "1.21"),
                t.server.tabComplete(t.server.console, "/vg enable 1.21"));
        List<String> all = t.server.tabComplete(t.server.console, "/vg disable ");
        // The full list begins with 1.21.5 and ends with "1".
        assertEquals(List.of("1.21.5", "1"), List.of(all.get(0), all.get(all.size() - 1)));
        assertEquals(List.of(), t.server.tabComplete(t.server.console, "/vg list "));
        StandInPlayer mod = t.server.join("Mod", 770, "versiongate.command");
        // versiongate.command alone gets no completions.
        assertEquals(List.of(), t.server.tabComplete(mod, "/vg "));
    }
}
