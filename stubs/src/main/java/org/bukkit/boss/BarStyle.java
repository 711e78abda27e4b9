// Stand-in for the Bukkit API type org.bukkit.boss.BarStyle (the real server is not available here).
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
