// Stand-in for the Bukkit API type org.bukkit.entity.Player (the real server is not available here).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Only part of Bukkit's Player is declared; kickPlayer, for example, is absent here.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    void setPlayerListName(String name);
    void setPlayerListHeaderFooter(String header, String footer);
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;
    @Override
    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) { throw new UnsupportedOperationException("Not supported"); }
    }
}
