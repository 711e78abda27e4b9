// Stand-in for the Bukkit server's OfflinePlayer (a player who may be offline); the real server is not available here.
package com.selsator.standin;

import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public class StandInOfflinePlayer implements OfflinePlayer {
    final StandInServer server;
    final PlayerData data;

    StandInOfflinePlayer(StandInServer server, PlayerData data) {
        this.server = server;
        this.data = data;
    }

    @Override public boolean isOnline() { return data.online != null; }
    @Override public String getName() { return data.name; }
    @Override public UUID getUniqueId() { return data.uuid; }
    @Override public Player getPlayer() { return data.online; }
    @Override public boolean hasPlayedBefore() { return data.known(); }
    @Override public long getFirstPlayed() { return data.firstPlayed; }
    @Override public boolean isOp() { return data.op; }

    @Override public int getStatistic(Statistic statistic) { return server.stats().get(data.uuid, statistic, null); }
    @Override public int getStatistic(Statistic statistic, Material material) { return server.stats().get(data.uuid, statistic, material); }
    @Override public void setStatistic(Statistic statistic, int newValue) { server.stats().set(data.uuid, statistic, null, newValue, true); }

    /** Adds to a statistic (material null for an untyped one), as the game does when the player acts. */
    void increment(Statistic statistic, Material material, int amount) { server.stats().increment(data.uuid, statistic, material, amount, true); }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInOfflinePlayer that && (that instanceof Player) == (this instanceof Player) && that.data.uuid.equals(data.uuid);
    }

    @Override public int hashCode() { return data.uuid.hashCode(); }
}
