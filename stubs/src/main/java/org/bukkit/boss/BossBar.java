// Stand-in for the Bukkit API type org.bukkit.boss.BossBar (the real server is not available here).
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setProgress(double progress);
    void addPlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
