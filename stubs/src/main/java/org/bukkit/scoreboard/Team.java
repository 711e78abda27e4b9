// Stand-in for the Bukkit API type org.bukkit.scoreboard.Team (the real server is not available here).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName() throws IllegalStateException;
    String getDisplayName() throws IllegalStateException;
    void setDisplayName(String displayName) throws IllegalStateException;
    String getPrefix() throws IllegalStateException;
    void setPrefix(String prefix) throws IllegalStateException;
    String getSuffix() throws IllegalStateException;
    void setSuffix(String suffix) throws IllegalStateException;
    Set<String> getEntries() throws IllegalStateException;
    int getSize() throws IllegalStateException;
    Scoreboard getScoreboard();
    void addEntry(String entry) throws IllegalStateException;
    boolean removeEntry(String entry) throws IllegalStateException;
    boolean hasEntry(String entry) throws IllegalStateException;
    void unregister() throws IllegalStateException;
}
