// Stand-in for the Bukkit API type org.bukkit.scoreboard.Objective (the real server is not available here).
package org.bukkit.scoreboard;

public interface Objective {
    String getName() throws IllegalStateException;
    String getDisplayName() throws IllegalStateException;
    void setDisplayName(String displayName) throws IllegalStateException;
    Criteria getTrackedCriteria() throws IllegalStateException;
    boolean isModifiable() throws IllegalStateException;
    Scoreboard getScoreboard();
    void unregister() throws IllegalStateException;
    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;
    DisplaySlot getDisplaySlot() throws IllegalStateException;
    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;
}
