/*
 * Mirrors each player's local statistics and rank score into a shared MariaDB table, with one row
 * per player per server, and reads back per-player totals summed across every server in that
 * table. Player joins and quits, plus a repeating main-thread timer, copy stats on the main
 * thread. They hand those copies to one background thread, which creates the table if needed,
 * upserts the rows and rebuilds the in-memory caches. Main-thread readers use those caches through
 * getSnapshots and getRankScore. connected reflects the last background task, and lastError keeps
 * the latest failure. reload re-reads the config and restarts through start.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class NetworkService implements Listener {
    private final Main plugin;
    /**
     * Per-player totals summed across servers. They are written only by refreshCache on the
     * background thread and read from other threads, hence the concurrent map.
     */
    private final Map<UUID, DataStore.StoredSnapshot> cachedSnapshots = new ConcurrentHashMap<>();
    private final Map<UUID, Long> cachedRankScores = new ConcurrentHashMap<>();
    /**
     * A single-thread executor, so database tasks run one at a time in submission order. It is
     * null while stopped, and captureOnlinePlayers and publish check for that before submitting.
     */
    private ExecutorService executor;
    /**
     * Bukkit task id of the repeating capture, or -1 when none is scheduled, which is what stop
     * checks.
     */
    private int syncTask = -1;
    private boolean enabled;
    private String serverId;
    private String jdbcUrl;
    private String username;
    private String password;
    private String table;
    private long syncIntervalSeconds;
    /**
     * volatile because the background thread writes these fields while the main thread reads them.
     */
    private volatile boolean connected;
    private volatile String lastError = "";
    /**
     * Wall-clock milliseconds of the last logged failure, used to limit warnings to one per
     * minute. It starts at 0, so the first failure is always logged.
     */
    private volatile long lastFailureLogAt;

    public NetworkService(Main plugin) {
        this.plugin = plugin;
        reloadSettings();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        // Stopping first means calling start twice never leaves two executors or two repeating
        // tasks running.
        stop();
        if (!enabled) {
            return;
        }
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "BasicStats-Network");
            thread.setDaemon(true);
            return thread;
        });
        // connected is set after the schema step succeeds. If the cache load then throws,
        // reportFailure clears it again.
        executor.submit(() -> {
            try {
                ensureSchema();
                connected = true;
                refreshCache();
                plugin.getLogger().info("Network mode connected to shared database for server '" + serverId + "'.");
            } catch (Exception exception) {
                reportFailure(exception);
            }
        });
        // Converts seconds to server ticks at 20 per second, with a floor of 200 ticks. For
        // example, 30 seconds gives 600 ticks.
        long intervalTicks = Math.max(200L, syncIntervalSeconds * 20L);
        // The repeating capture runs on the main thread because it reads player state, and it
        // defers the database work to the executor.
        syncTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(
                plugin, this::captureOnlinePlayers, intervalTicks, intervalTicks);
    }

    /**
     * shutdownNow interrupts a running task and discards tasks still queued. The wait for the
     * thread to finish is capped at 2 seconds so shutdown does not hang.
     */
    public void stop() {
        if (syncTask != -1) {
            Bukkit.getScheduler().cancelTask(syncTask);
            syncTask = -1;
        }
        connected = false;
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            // A null executor turns publish and captureOnlinePlayers into no-ops until start runs
            // again.
            executor = null;
        }
    }

    public void reload() {
        reloadSettings();
        start();
    }

    private void reloadSettings() {
        // Network mode is on only when network.enabled is true and network.storage equals "mysql",
        // ignoring case. Any other storage value disables it.
        enabled = plugin.getConfig().getBoolean("network.enabled", false)
                && plugin.getConfig().getString("network.storage", "mysql").equalsIgnoreCase("mysql");
        serverId = safeIdentifier(plugin.getConfig().getString("network.server-id", "server"), "server");
        String host = value(plugin.getConfig().getString("network.mysql.host", "127.0.0.1"), "127.0.0.1");
        // Clamps the port to 1–65535, so 0 becomes 1 and 70000 becomes 65535.
        int port = Math.max(1, Math.min(65535, plugin.getConfig().getInt("network.mysql.port", 3306)));
        String database = safeIdentifier(plugin.getConfig().getString("network.mysql.database", "basicstats"), "basicstats");
        boolean ssl = plugin.getConfig().getBoolean("network.mysql.ssl", true);
        if (enabled && !ssl && !isLocalHost(host)) {
            plugin.getLogger().warning("Network mode is using a remote MariaDB host without TLS. " +
                    "Set network.mysql.ssl: true to protect credentials and statistics in transit.");
        }
        // The host is inserted as configured, while the database name has already passed
        // safeIdentifier.
        jdbcUrl = "jdbc:mariadb://" + host + ":" + port + "/" + database
                + "?useSsl=" + ssl + "&tcpKeepAlive=true";
        username = value(plugin.getConfig().getString("network.mysql.username", "basicstats"), "basicstats");
        password = plugin.getConfig().getString("network.mysql.password", "");
        // The prefix and "players" are joined first and then checked as a whole. For example,
        // "bs_" gives "bs_players", while a space or more than 64 characters falls back to
        // basicstats_players. The check matters because the table name is concatenated directly
        // into SQL strings.
        table = safeIdentifier(
                plugin.getConfig().getString("network.mysql.table-prefix", "basicstats_") + "players",
                "basicstats_players");
        // Clamps the interval to 10–3600 seconds, so 5 becomes 10 and 7200 becomes 3600.
        syncIntervalSeconds = Math.max(10, Math.min(3600,
                plugin.getConfig().getLong("network.sync-interval-seconds", 30)));
        lastError = "";
        // Clears the caches so totals from an earlier database or table are not served after a
        // reload. They stay empty until the next successful refresh.
        cachedSnapshots.clear();
        cachedRankScores.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getServerId() {
        return serverId;
    }

    public String getLastError() {
        return lastError;
    }

    public Map<UUID, DataStore.StoredSnapshot> getSnapshots() {
        // Returns a copy, so callers iterate a fixed set while the background thread keeps
        // replacing entries.
        return Collections.unmodifiableMap(new HashMap<>(cachedSnapshots));
    }

    public long getRankScore(UUID uuid, long fallback) {
        // The fallback is returned when the player has no cached row, for example before the first
        // refresh or while network mode is off.
        return cachedRankScores.getOrDefault(uuid, fallback);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (enabled) {
            // The join publish is delayed by 20 ticks, one second, and then runs on the main
            // thread.
            Bukkit.getScheduler().runTaskLater(plugin, () -> publish(event.getPlayer()), 20L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (enabled) {
            publish(event.getPlayer());
        }
    }

    private void captureOnlinePlayers() {
        if (!enabled || executor == null) {
            return;
        }
        // Copies are built here on the main thread, where Bukkit player state and the stats
        // services are read. The executor only receives the NetworkEntry list.
        List<NetworkEntry> entries = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            entries.add(copy(player));
        }
        // Each cycle runs the schema step again, so a dropped table is recreated. connected
        // becomes true only after both the write and the refresh succeed.
        executor.submit(() -> {
            try {
                ensureSchema();
                writeEntries(entries);
                refreshCache();
                connected = true;
            } catch (Exception exception) {
                reportFailure(exception);
            }
        });
    }

    private void publish(Player player) {
        if (!enabled || executor == null) {
            return;
        }
        NetworkEntry entry = copy(player);
        executor.submit(() -> {
            try {
                ensureSchema();
                writeEntries(List.of(entry));
                refreshCache();
                connected = true;
            } catch (Exception exception) {
                reportFailure(exception);
            }
        });
    }

    /**
     * updatedAt is the wall-clock time of this copy, not of the later database write.
     */
    private NetworkEntry copy(Player player) {
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        long rankScore = plugin.getRankService().getRank(player).score();
        return new NetworkEntry(
                player.getUniqueId(), player.getName(), stats, rankScore, System.currentTimeMillis());
    }

    private void ensureSchema() throws Exception {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // The primary key on (uuid, server_id) gives each server its own row per player, and
            // the upsert in writeEntries relies on that key.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table + " ("
                    + "uuid CHAR(36) NOT NULL,"
                    + "server_id VARCHAR(64) NOT NULL,"
                    + "name VARCHAR(32) NOT NULL,"
                    + "updated_at BIGINT NOT NULL,"
                    + "deaths BIGINT NOT NULL,"
                    + "player_kills BIGINT NOT NULL,"
                    + "mob_kills BIGINT NOT NULL,"
                    + "jumps BIGINT NOT NULL,"
                    + "walked_km DOUBLE NOT NULL,"
                    + "playtime_hours DOUBLE NOT NULL,"
                    + "blocks_broken BIGINT NOT NULL,"
                    + "blocks_placed BIGINT NOT NULL,"
                    + "items_crafted BIGINT NOT NULL,"
                    + "damage_dealt DOUBLE NOT NULL,"
                    + "damage_taken DOUBLE NOT NULL,"
                    + "rank_score BIGINT NOT NULL,"
                    + "PRIMARY KEY (uuid, server_id)"
                    + ")");
        }
    }

    private void writeEntries(List<NetworkEntry> entries) throws Exception {
        // An empty list returns before any connection is opened, for example when no players are
        // online.
        if (entries.isEmpty()) {
            return;
        }
        // ON DUPLICATE KEY UPDATE replaces the values of an existing row for the same player and
        // server rather than adding to them. Each row therefore holds that server's latest totals.
        String sql = "INSERT INTO " + table + " ("
                + "uuid,server_id,name,updated_at,deaths,player_kills,mob_kills,jumps,walked_km,playtime_hours,"
                + "blocks_broken,blocks_placed,items_crafted,damage_dealt,damage_taken,rank_score"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE "
                + "name=VALUES(name),updated_at=VALUES(updated_at),deaths=VALUES(deaths),"
                + "player_kills=VALUES(player_kills),mob_kills=VALUES(mob_kills),jumps=VALUES(jumps),"
                + "walked_km=VALUES(walked_km),playtime_hours=VALUES(playtime_hours),"
                + "blocks_broken=VALUES(blocks_broken),blocks_placed=VALUES(blocks_placed),"
                + "items_crafted=VALUES(items_crafted),damage_dealt=VALUES(damage_dealt),"
                + "damage_taken=VALUES(damage_taken),rank_score=VALUES(rank_score)";
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (NetworkEntry entry : entries) {
                StatsSnapshot stats = entry.stats();
                statement.setString(1, entry.uuid().toString());
                // server_id is always this server's id, so a server only ever inserts or
                // overwrites its own rows.
                statement.setString(2, serverId);
                statement.setString(3, entry.name());
                statement.setLong(4, entry.updatedAt());
                statement.setLong(5, stats.deaths());
                statement.setLong(6, stats.playerKills());
                statement.setLong(7, stats.mobKills());
                statement.setLong(8, stats.jumps());
                statement.setDouble(9, stats.walkedKm());
                statement.setDouble(10, stats.playtimeHours());
                statement.setLong(11, stats.blocksBroken());
                statement.setLong(12, stats.blocksPlaced());
                statement.setLong(13, stats.itemsCrafted());
                statement.setDouble(14, stats.damageDealt());
                statement.setDouble(15, stats.damageTaken());
                statement.setLong(16, entry.rankScore());
                statement.addBatch();
            }
            // Sends every row as one batch. An SQL error propagates to the submitted task, which
            // passes it to reportFailure.
            statement.executeBatch();
        }
    }

    private void refreshCache() throws Exception {
        // Totals are summed across all servers sharing the table
        String sql = "SELECT uuid,MAX(name) AS name,SUM(deaths),SUM(player_kills),SUM(mob_kills),SUM(jumps),"
                + "SUM(walked_km),SUM(playtime_hours),SUM(blocks_broken),SUM(blocks_placed),"
                + "SUM(items_crafted),SUM(damage_dealt),SUM(damage_taken),MAX(rank_score),MAX(updated_at) "
                + "FROM " + table + " GROUP BY uuid";
        Map<UUID, DataStore.StoredSnapshot> snapshots = new HashMap<>();
        Map<UUID, Long> rankScores = new HashMap<>();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                UUID uuid;
                try {
                    // Rows whose uuid column does not parse as a UUID are skipped rather than
                    // failing the whole refresh.
                    uuid = UUID.fromString(result.getString(1));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                // The first four sums are clamped to Integer.MAX_VALUE. For example, summed deaths
                // of 3,000,000,000 become 2147483647. The remaining columns are read as long or
                // double without clamping.
                StatsSnapshot stats = new StatsSnapshot(
                        result.getLong(3) > Integer.MAX_VALUE ? Integer.MAX_VALUE : result.getInt(3),
                        result.getLong(4) > Integer.MAX_VALUE ? Integer.MAX_VALUE : result.getInt(4),
                        result.getLong(5) > Integer.MAX_VALUE ? Integer.MAX_VALUE : result.getInt(5),
                        result.getLong(6) > Integer.MAX_VALUE ? Integer.MAX_VALUE : result.getInt(6),
                        result.getDouble(7),
                        result.getDouble(8),
                        result.getLong(9),
                        result.getLong(10),
                        result.getLong(11),
                        result.getDouble(12),
                        result.getDouble(13));
                snapshots.put(uuid, new DataStore.StoredSnapshot(uuid, result.getString(2), stats));
                rankScores.put(uuid, result.getLong(14));
            }
        }
        // The maps are filled only after the whole query succeeds, so a failed refresh keeps the
        // previous cache. Stale players are dropped after the new values are in, so a reader on
        // the main thread never sees an empty cache.
        cachedSnapshots.putAll(snapshots);
        cachedSnapshots.keySet().retainAll(snapshots.keySet());
        cachedRankScores.putAll(rankScores);
        cachedRankScores.keySet().retainAll(rankScores.keySet());
    }

    private Connection connection() throws Exception {
        // Opens a new connection on every call, with no pooling. DriverManager does not discover
        // the relocated driver inside a plug-in class loader, so loading the class registers it.
        Class.forName("com.selsator.basicstats.libs.mariadb.jdbc.Driver");
        return DriverManager.getConnection(jdbcUrl, username, password);
    }

    private void reportFailure(Exception exception) {
        connected = false;
        // Builds a message such as "SQLException: …". It uses "connection failed" when the
        // exception message is null or blank.
        lastError = exception.getClass().getSimpleName() + ": "
                + value(exception.getMessage(), "connection failed");
        long now = System.currentTimeMillis();
        // Warnings are logged at most once every 60 seconds, while connected and lastError are
        // updated on every failure.
        if (now - lastFailureLogAt >= 60000L) {
            lastFailureLogAt = now;
            plugin.getLogger().warning(
                    "Network mode could not sync with the shared database: " + lastError);
        }
    }

    private static String value(String value, String fallback) {
        // Null or blank input falls back, so an empty host or username never reaches the JDBC URL
        // or login.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static boolean isLocalHost(String host) {
        // Only these exact loopback spellings count as local. The result only decides whether the
        // missing-TLS warning is logged.
        String normalized = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("localhost")
                || normalized.equals("127.0.0.1")
                || normalized.equals("::1")
                || normalized.equals("[::1]");
    }

    private static String safeIdentifier(String value, String fallback) {
        String normalized = value == null ? "" : value.trim();
        // Accepts 1–64 letters, digits, underscores or hyphens after trimming. For example, "my
        // server" contains a space and falls back.
        if (!normalized.matches("[A-Za-z0-9_-]{1,64}")) {
            return fallback;
        }
        return normalized;
    }

    /**
     * Main-thread copy of one player's data, handed to the executor for writing.
     */
    private record NetworkEntry(UUID uuid, String name, StatsSnapshot stats, long rankScore, long updatedAt) {
    }
}
