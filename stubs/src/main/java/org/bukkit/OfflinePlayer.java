// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer (the real server is not available here).
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    int getStatistic(Statistic statistic) throws IllegalArgumentException;
    int getStatistic(Statistic statistic, Material material) throws IllegalArgumentException;
    void setStatistic(Statistic statistic, int newValue) throws IllegalArgumentException;
}
