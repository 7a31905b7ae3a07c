// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for the server API: a player who is logging in or online.
 */
public interface Player extends CommandSender {
    UUID getUniqueId();

    /** Disconnects the player with the given message. */
    void kickPlayer(String message);
}
