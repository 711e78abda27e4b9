// Stand-in for the Bukkit API type org.bukkit.scoreboard.Score (the real server is not available here).
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score) throws IllegalStateException;
}
