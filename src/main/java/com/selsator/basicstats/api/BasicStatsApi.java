/*
 * Exposes the plugin's stats, death log, display settings, streaks, teams and achievements to
 * other code through one facade. Each method fetches the matching service from the plugin at call
 * time and forwards the call, so the only state held here is the plugin reference. Nothing is
 * computed in this class; results, nulls and failures come straight from the services.
 */
package com.selsator.basicstats.api;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.services.AchievementService;
import com.selsator.basicstats.services.DeathLogService;

import java.util.List;
import java.util.Optional;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class BasicStatsApi {
    private final Main plugin;

    public BasicStatsApi(Main plugin) {
        this.plugin = plugin;
    }

    public StatsSnapshot getStats(OfflinePlayer player) {
        return plugin.getStatsService().getStats(player);
    }

    /**
     * The death log service is keyed by UUID, so the player is reduced to its unique id before the
     * call.
     */
    public List<DeathLogService.DeathEntry> getDeaths(OfflinePlayer player) {
        return plugin.getDeathLogService().getDeaths(player.getUniqueId());
    }

    public boolean toggleSidebar(Player player) {
        return plugin.getDisplayManager().toggleSidebar(player);
    }

    public void setDisplayMode(Player player, String mode) {
        plugin.getDisplayManager().setMode(player, mode);
    }

    public String getDisplayMode(Player player) {
        return plugin.getDisplayManager().getMode(player);
    }

    public String formatDuration(long seconds) {
        return plugin.getStatsService().formatDuration(seconds);
    }

    /**
     * Streaks are looked up by UUID as well; current and best come from two separate service
     * calls.
     */
    public int getCurrentStreak(OfflinePlayer player) {
        return plugin.getStreakService().getCurrent(player.getUniqueId());
    }

    public int getBestStreak(OfflinePlayer player) {
        return plugin.getStreakService().getBest(player.getUniqueId());
    }

    public Optional<TeamInfo> getTeam(OfflinePlayer player) {
        return plugin.getTeamService().getTeam(player);
    }

    public Optional<TeamStats> getTeamStats(OfflinePlayer player) {
        return plugin.getTeamService().getTeamStats(player);
    }

    public Optional<Long> getTeamRankScore(OfflinePlayer player) {
        return plugin.getTeamService().getTeamRankScore(player);
    }

    public List<AchievementService.AchievementProgress> getAchievements(OfflinePlayer player) {
        return plugin.getAchievementService().getProgress(player);
    }
}
