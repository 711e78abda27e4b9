// Stand-in for the Bukkit API type org.bukkit.ChatColor (the real server is not available here).
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    RESET('r');

    private static final Pattern STRIP = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return new String(new char[]{'\u00A7', code}); }

    public static String stripColor(String input) { return input == null ? null : STRIP.matcher(input).replaceAll(""); }
}
