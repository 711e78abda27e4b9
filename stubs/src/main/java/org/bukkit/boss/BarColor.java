// Stand-in for the Bukkit API type org.bukkit.boss.BarColor (the real server is not available here).
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
