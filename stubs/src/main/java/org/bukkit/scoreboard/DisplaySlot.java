// Stand-in for the Bukkit API type org.bukkit.scoreboard.DisplaySlot (the real server is not available here).
package org.bukkit.scoreboard;

public enum DisplaySlot { PLAYER_LIST, SIDEBAR }
