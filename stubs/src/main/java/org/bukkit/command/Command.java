package org.bukkit.command;

/**
 * Stand-in for the server API: a command, handed to its executor with each run.
 */
public abstract class Command {
}
