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
    @Override public long getLastPlayed() { return data.lastPlayed; }
    @Override public boolean isOp() { return data.op; }

    @Override
    public void setOp(boolean value) {
        data.op = value;
        server.savePlayers();
    }

    @Override public int getStatistic(Statistic statistic) { return server.stats().get(data.uuid, statistic, null); }
    @Override public int getStatistic(Statistic statistic, Material material) { return server.stats().get(data.uuid, statistic, material); }
    @Override public void setStatistic(Statistic statistic, int newValue) { server.stats().set(data.uuid, statistic, null, newValue, true); }
    @Override public void setStatistic(Statistic statistic, Material material, int newValue) { server.stats().set(data.uuid, statistic, material, newValue, true); }
    @Override public void incrementStatistic(Statistic statistic) { incrementStatistic(statistic, 1); }
    @Override public void incrementStatistic(Statistic statistic, int amount) { server.stats().increment(data.uuid, statistic, null, amount, true); }
    @Override public void incrementStatistic(Statistic statistic, Material material) { incrementStatistic(statistic, material, 1); }
    @Override public void incrementStatistic(Statistic statistic, Material material, int amount) { server.stats().increment(data.uuid, statistic, material, amount, true); }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInOfflinePlayer that && (that instanceof Player) == (this instanceof Player) && that.data.uuid.equals(data.uuid);
    }

    @Override public int hashCode() { return data.uuid.hashCode(); }

    @Override public String toString() { return getClass().getSimpleName() + "{name=" + data.name + "}"; }
}
