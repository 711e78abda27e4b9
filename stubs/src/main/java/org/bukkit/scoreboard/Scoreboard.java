// Stand-in for the Bukkit API type org.bukkit.scoreboard.Scoreboard (the real server is not available here).
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName) throws IllegalArgumentException;
    Objective getObjective(String name);
    void resetScores(String entry);
    Team getEntryTeam(String entry);
}
