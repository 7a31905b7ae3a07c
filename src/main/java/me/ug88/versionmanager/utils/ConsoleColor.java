package me.ug88.versionmanager.utils;

/**
 * Ends console text that holds ANSI colour codes with the ANSI reset code, so the colour stops
 * with the line.
 */
public final class ConsoleColor {
    private static final String RESET = "\u001B[0m";

    private ConsoleColor() {
    }

    public static String colorize(String text) {
        return text + RESET;
    }
}
