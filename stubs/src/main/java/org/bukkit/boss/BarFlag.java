// Stand-in for the Bukkit API type org.bukkit.boss.BarFlag (the real server is not available here).
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
