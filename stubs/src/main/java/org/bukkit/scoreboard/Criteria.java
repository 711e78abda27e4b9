// Stand-in for the Bukkit API type org.bukkit.scoreboard.Criteria (the real server is not available here).
package org.bukkit.scoreboard;

/** Compared by identity here: the server adds to the scores of objectives of its own criteria (deaths). */
public interface Criteria {
    Criteria DUMMY = new Criteria() { };
    Criteria DEATH_COUNT = new Criteria() { };
}
