// Stand-in for the Bukkit API type org.bukkit.scoreboard.Team (the real server is not available here).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName() throws IllegalStateException;
    String getDisplayName() throws IllegalStateException;
    Set<String> getEntries() throws IllegalStateException;
}
