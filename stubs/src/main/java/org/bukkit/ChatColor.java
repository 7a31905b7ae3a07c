// Stand-in for the Bukkit server API, written from the plug-in's calls; not part of the plug-in.
package org.bukkit;

/**
 * Stand-in for the server API: the chat colours the plug-in uses, each written as the section
 * sign followed by its code.
 */
public enum ChatColor {
    GRAY('7'), GREEN('a'), RED('c'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }

    /** Turns each altColorChar that stands before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        StringBuilder out = new StringBuilder(text);
        for (int i = 0; i + 1 < out.length(); i++) {
            if (out.charAt(i) == altColorChar && CODES.indexOf(out.charAt(i + 1)) >= 0) {
                out.setCharAt(i, COLOR_CHAR);
                out.setCharAt(i + 1, Character.toLowerCase(out.charAt(i + 1)));
            }
        }
        return out.toString();
    }
}
