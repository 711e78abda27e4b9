// Stand-in for the Bukkit API type org.bukkit.scoreboard.Score (the real server is not available here).
package org.bukkit.scoreboard;

public interface Score {
    String getEntry();
    Objective getObjective();
    int getScore() throws IllegalStateException;
    void setScore(int score) throws IllegalStateException;
    boolean isScoreSet() throws IllegalStateException;
    Scoreboard getScoreboard();
}
