// Stand-in for the Bukkit API type org.bukkit.scoreboard.ScoreboardManager (the real server is not available here).
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
