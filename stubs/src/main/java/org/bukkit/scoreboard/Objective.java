// Stand-in for the Bukkit API type org.bukkit.scoreboard.Objective (the real server is not available here).
package org.bukkit.scoreboard;

public interface Objective {
    String getDisplayName() throws IllegalStateException;
    void setDisplayName(String displayName) throws IllegalStateException;
    void unregister() throws IllegalStateException;
    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;
    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;
}
