// Stand-in for the Bukkit API type org.bukkit.scoreboard.Scoreboard (the real server is not available here).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName) throws IllegalArgumentException;
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Set<Objective> getObjectives();
    Set<Objective> getObjectivesByCriteria(Criteria criteria);
    Set<Score> getScores(String entry);
    void resetScores(String entry);
    Set<String> getEntries();
    Team getEntryTeam(String entry);
    Team getTeam(String teamName);
    Set<Team> getTeams();
    Team registerNewTeam(String name) throws IllegalArgumentException;
    void clearSlot(DisplaySlot slot);
}
