/*
 * Keeps a time series of server-wide totals (online count, summed playtime, deaths and rank score)
 * in dashboard-history.yml. load reads and sorts the saved samples. recordIfDue, called
 * repeatedly, takes a new sample once the configured interval has passed, drops samples older than
 * the retention window, appends only changed values and saves when anything changed. save writes a
 * temporary file and moves it over the real one. The public methods that touch points,
 * lastRecordedAt or dirty are synchronized on the instance, so loading, recording, saving and
 * reading do not interleave.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DashboardHistoryService {

    private static final int HISTORY_VERSION = 1;
    private static final long DAY_MILLIS = 86_400_000L;

    private final Main plugin;
    private final File file;
    /**
     * Kept in ascending timestamp order: load sorts it and recordIfDue appends the current time.
     */
    private final List<HistoryPoint> points = new ArrayList<>();

    /**
     * 0 means nothing has been recorded yet, so the next recordIfDue samples at once.
     */
    private long lastRecordedAt;
    /**
     * True when points differ from what is on disk.
     */
    private boolean dirty;

    public DashboardHistoryService(Main plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "dashboard-history.yml");
    }

    public synchronized void load() {
        points.clear();
        lastRecordedAt = 0L;
        dirty = false;

        if (!file.exists()) {
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);

            for (Map<?, ?> entry : config.getMapList("samples")) {
                // A missing or non-numeric timestamp reads as 0 through number and the sample is
                // skipped.
                long timestamp = number(entry.get("timestamp")).longValue();
                if (timestamp <= 0) {
                    continue;
                }

                points.add(new HistoryPoint(
                        timestamp,
                        number(entry.get("online")).intValue(),
                        number(entry.get("playtime-hours")).doubleValue(),
                        number(entry.get("deaths")).longValue(),
                        number(entry.get("rank-points")).longValue()
                ));
            }

            // Sorting makes the last element the newest, which lastRecordedAt and the duplicate
            // check in recordIfDue rely on.
            points.sort(Comparator.comparingLong(HistoryPoint::timestamp));
            if (!points.isEmpty()) {
                lastRecordedAt = points.get(points.size() - 1).timestamp();
            }

            // Loading marks the history dirty when expired samples were dropped, so the next save
            // rewrites the file.
            dirty = prune(System.currentTimeMillis());
        } catch (Exception exception) {
            // The bad file is copied aside, not moved; the original is replaced at the next
            // successful save.
            preserveCorruptFile();
            plugin.getLogger().warning("dashboard-history.yml was invalid. Starting a fresh history file.");
            plugin.getLogger().fine("Invalid dashboard history details: " + exception.getMessage());
        }
    }

    public synchronized void recordIfDue() {
        if (!plugin.getConfig().getBoolean("dashboard.history.enabled", true)) {
            return;
        }

        long now = System.currentTimeMillis();
        long interval = intervalMillis();
        // Example: with a 5-minute interval and the last sample 3 minutes ago, nothing happens.
        if (lastRecordedAt > 0 && now - lastRecordedAt < interval) {
            return;
        }

        HistoryPoint current = collect(now);
        // Updated even when the sample is not stored, so unchanged totals are sampled again only
        // after another full interval.
        lastRecordedAt = now;

        boolean pruned = prune(now);
        HistoryPoint previous = points.isEmpty() ? null : points.get(points.size() - 1);
        // Compared with the newest sample left after pruning; an identical sample is not stored,
        // so a quiet period adds no points.
        if (previous == null || !sameValues(previous, current)) {
            points.add(current);
            dirty = true;
        }

        // Pruning alone also sets dirty here, so removed samples are written out.
        if (pruned || dirty) {
            dirty = true;
            save();
        }
    }

    public synchronized void save() {
        if (!dirty) {
            return;
        }
        // If the folder is missing and cannot be created, the method returns with dirty still
        // true, so a later call tries again.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create the plugin data folder for dashboard history.");
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        config.set("history-version", HISTORY_VERSION);

        List<Map<String, Object>> values = new ArrayList<>();
        for (HistoryPoint point : points) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("timestamp", point.timestamp());
            value.put("online", point.onlinePlayers());
            value.put("playtime-hours", point.playtimeHours());
            value.put("deaths", point.deaths());
            value.put("rank-points", point.rankPoints());
            values.add(value);
        }
        config.set("samples", values);

        Path target = file.toPath();
        // Writing a .tmp file and then moving it leaves the previous history intact if the write
        // fails.
        Path temporary = target.resolveSibling(file.getName() + ".tmp");
        try {
            config.save(temporary.toFile());
            try {
                Files.move(
                        temporary,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replace on file systems without atomic moves.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after a successful move, so a failed save is retried on the next call.
            dirty = false;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save dashboard history safely: " + exception.getMessage());
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Ignored intentionally.
            }
        }
    }

    public synchronized List<HistoryPoint> getPoints(String range) {
        // "7d" and "30d" are recognised and anything else means 24 hours; points are limited by
        // retention, so a 30-day range returns only what retention kept.
        long cutoff = System.currentTimeMillis() - rangeMillis(range);
        return points.stream()
                .filter(point -> point.timestamp() >= cutoff)
                .toList();
    }

    public long intervalSeconds() {
        return intervalMillis() / 1000L;
    }

    private HistoryPoint collect(long timestamp) {
        double playtimeHours = 0.0D;
        long deaths = 0L;
        long rankPoints = 0L;

        // Totals cover every leaderboard snapshot, not just online players, and the rank score is
        // looked up for each stored UUID.
        for (DataStore.StoredSnapshot record : plugin.getLeaderboardSnapshots().values()) {
            StatsSnapshot stats = record.stats();
            playtimeHours += stats.playtimeHours();
            deaths += stats.deaths();
            rankPoints += plugin.getRankService().getRank(Bukkit.getOfflinePlayer(record.uuid())).score();
        }

        return new HistoryPoint(timestamp, Bukkit.getOnlinePlayers().size(), playtimeHours, deaths, rankPoints);
    }

    private boolean prune(long now) {
        long cutoff = now - retentionMillis();
        // Removes only samples strictly older than the cutoff and reports whether any were
        // removed.
        return points.removeIf(point -> point.timestamp() < cutoff);
    }

    private boolean sameValues(HistoryPoint left, HistoryPoint right) {
        // Double.compare gives exact equality for playtime, including NaN against NaN.
        return left.onlinePlayers() == right.onlinePlayers()
                && Double.compare(left.playtimeHours(), right.playtimeHours()) == 0
                && left.deaths() == right.deaths()
                && left.rankPoints() == right.rankPoints();
    }

    private long intervalMillis() {
        // Clamped to 1..60 minutes; the default 5 gives 300,000 ms, and 0 gives one minute.
        long minutes = Math.max(1, Math.min(60,
                plugin.getConfig().getLong("dashboard.history.interval-minutes", 5L)));
        return minutes * 60L * 1000L;
    }

    private long retentionMillis() {
        // Clamped to 1..90 days; the default 30 gives 2,592,000,000 ms.
        long days = Math.max(1, Math.min(90,
                plugin.getConfig().getLong("dashboard.history.retention-days", 30L)));
        return days * DAY_MILLIS;
    }

    private long rangeMillis(String range) {
        return switch (range) {
            case "7d" -> 7L * DAY_MILLIS;
            case "30d" -> 30L * DAY_MILLIS;
            default -> DAY_MILLIS;
        };
    }

    private void preserveCorruptFile() {
        try {
            // The name carries the current milliseconds, so repeated failures do not overwrite
            // earlier copies; COPY_ATTRIBUTES keeps the file's timestamps.
            Files.copy(
                    file.toPath(),
                    file.toPath().resolveSibling("dashboard-history.yml.corrupt-" + System.currentTimeMillis() + ".yml"),
                    StandardCopyOption.COPY_ATTRIBUTES
            );
        } catch (IOException copyException) {
            plugin.getLogger().warning("Could not preserve the corrupt dashboard history: " + copyException.getMessage());
        }
    }

    private static Number number(Object value) {
        // null and any non-number read as 0.
        return value instanceof Number number ? number : 0;
    }

    public record HistoryPoint(
            long timestamp,
            int onlinePlayers,
            double playtimeHours,
            long deaths,
            long rankPoints
    ) {
    }
}
