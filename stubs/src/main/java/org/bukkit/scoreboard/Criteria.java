// Stand-in for the Bukkit API type org.bukkit.scoreboard.Criteria (the real server is not available here).
package org.bukkit.scoreboard;

import com.selsator.standin.StandInScoreboards;

public interface Criteria {
    Criteria DUMMY = StandInScoreboards.criteria("dummy", false);
    Criteria TRIGGER = StandInScoreboards.criteria("trigger", false);
    Criteria DEATH_COUNT = StandInScoreboards.criteria("deathCount", false);
    Criteria PLAYER_KILL_COUNT = StandInScoreboards.criteria("playerKillCount", false);
    Criteria TOTAL_KILL_COUNT = StandInScoreboards.criteria("totalKillCount", false);
    Criteria HEALTH = StandInScoreboards.criteria("health", true);

    String getName();
    boolean isReadOnly();

    static Criteria create(String name) { return StandInScoreboards.criteria(name, false); }
}
