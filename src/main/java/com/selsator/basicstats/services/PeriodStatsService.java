/*
 * Derives a player's statistics for the current day or ISO week by subtracting a stored baseline
 * from lifetime totals. When the period key changes, it stores the current totals as the new
 * baseline.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.api.StatsSnapshot;

import java.time.LocalDate;
import java.time.temporal.WeekFields;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PeriodStatsService {
    private final DataStore dataStore;
    private final StatsService statsService;

    public PeriodStatsService(DataStore dataStore, StatsService statsService) {
        this.dataStore = dataStore;
        this.statsService = statsService;
    }

    public StatsSnapshot get(Player player, String period) {
        return get((OfflinePlayer) player, period);
    }

    public StatsSnapshot get(OfflinePlayer player, String period) {
        // "weekly", in any case, yields the week-based year plus "-W" and a two-digit ISO week, so
        // week 5 becomes "-W05". Any other period yields the ISO date. Both use the system default
        // time zone.
        String key = periodKey(period);
        StatsSnapshot current = statsService.getStats(player);
        DataStore.PeriodBaseline stored = dataStore.getPeriod(
                player.getUniqueId(), period);
        // A matching key means the same period is still running. Otherwise the first call in a new
        // period stores a baseline and returns zero.
        if (stored != null && stored.key().equals(key)) {
            return current.subtract(stored.baseline());
        }
        // A new period starts from the current totals
        dataStore.savePeriod(player.getUniqueId(), period, key, current);
        return StatsSnapshot.zero();
    }

    public void reset(OfflinePlayer player, String period) {
        // Re-baselines to the current totals, so later calls in this period count from zero again.
        dataStore.savePeriod(player.getUniqueId(), period,
                periodKey(period), statsService.getStats(player));
    }

    private String periodKey(String period) {
        LocalDate now = LocalDate.now();
        if (period.equalsIgnoreCase("weekly")) {
            WeekFields fields = WeekFields.ISO;
            return now.get(fields.weekBasedYear()) + "-W"
                    + String.format("%02d", now.get(fields.weekOfWeekBasedYear()));
        }
        return now.toString();
    }
}
