/*
 * Persists per-player statistics, preferences and season data for a Bukkit plugin in one YAML
 * file, data.yml, in the plugin data folder, with player values under players.<uuid>. load() must
 * run first, because it creates the in-memory configuration that nearly every accessor reads or
 * writes directly, and it also fills several per-player caches from it. Mutating methods update
 * the configuration and any matching cache and raise a dirty flag, and save() writes the file only
 * while that flag is set. Counters differ: between saves they live only in counterCache, and
 * save() copies them into the configuration just before writing. Every public method except
 * getDataFile is synchronized on the store, so calls from different threads never interleave.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.api.StatsSnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class DataStore {

    /**
     * Format number that migrate and save stamp into data-version; files carrying a higher number
     * are kept as they are and only logged.
     */
    private static final int CURRENT_DATA_VERSION = 1;
    private final Plugin plugin;
    private final File file;
    /**
     * Holds the current counter values between saves, while data holds only the values from the
     * last flush, so getCounter reads this map first.
     */
    private final Map<UUID, Map<String, Long>> counterCache = new HashMap<>();
    /**
     * Immutable death lists mirroring players.<uuid>.deaths; saveDeaths compares against them to
     * skip rewriting an identical list.
     */
    private final Map<UUID, java.util.List<DeathLogService.DeathEntry>> deathCache = new HashMap<>();
    /**
     * Last stored snapshot per player, compared by saveSnapshot to skip unchanged writes and
     * handed out by getSnapshots.
     */
    private final Map<UUID, StoredSnapshot> snapshotCache = new LinkedHashMap<>();
    private final Map<UUID, StatsSnapshot> seasonBaselineCache = new HashMap<>();
    private final Map<UUID, StreakData> streakCache = new HashMap<>();
    /**
     * Insertion-ordered sets, so the list written back by completeAchievement keeps the order in
     * which achievements were completed.
     */
    private final Map<UUID, Set<String>> achievementCache = new HashMap<>();
    /**
     * Filled only with boolean-typed entries at load; keys missing here fall through to the
     * configuration in getNotificationPreference.
     */
    private final Map<UUID, Map<String, Boolean>> notificationCache = new HashMap<>();
    /**
     * Null until load() runs; apart from save, getKnownPlayerIds and getDataVersion, accessors
     * dereference it without a check.
     */
    private FileConfiguration data;
    /**
     * Set by any change that save() must write; cleared by load() and by a successful save.
     */
    private boolean dirty;

    public DataStore(final Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * Rebuilds all state from data.yml: caches are cleared first so a reload keeps no entries for
     * players missing from the file, a missing file yields an empty configuration, and a file that
     * fails to parse is copied aside and replaced by the newest readable backup, or by an empty
     * configuration.
     */
    public synchronized void load() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            // A failure here is only logged; loading continues either way.
            plugin.getLogger().warning("Could not create the data folder.");
        }
        this.counterCache.clear();
        this.deathCache.clear();
        this.snapshotCache.clear();
        this.seasonBaselineCache.clear();
        this.streakCache.clear();
        this.achievementCache.clear();
        this.notificationCache.clear();
        this.dirty = false;

        // True only when a backup was read, meaning memory now differs from the corrupt data.yml;
        // it makes the next save overwrite that file.
        boolean recoveredFromBackup = false;
        FileConfiguration loaded = new YamlConfiguration();
        if (file.exists()) {
            try {
                loaded.load(file);
            } catch (final Exception exception) {
                // The corrupt file is copied before anything else so its contents survive the next
                // save, which replaces data.yml.
                preserveCorruptFile();
                loaded = restoreLatestBackup();
                if (loaded == null) {
                    loaded = new YamlConfiguration();
                } else {
                    recoveredFromBackup = true;
                }
                plugin.getLogger().warning("data.yml was invalid and could not be loaded. "
                        + "The original file was preserved and a backup was restored when available.");
                // Parser details go to the fine level only, leaving the warning above as the
                // visible message.
                plugin.getLogger().fine("Invalid data.yml details: " + exception.getMessage());
            }
        }

        data = loaded;
        populateCaches();
        // Assigned after populateCaches, which never touches dirty, and before migrate, which sets
        // it again for an unversioned file.
        dirty = recoveredFromBackup;
        // A missing key reads as 0, which migrate treats as an unversioned file.
        int version = data.getInt("data-version", 0);
        migrate(version);
    }

    /**
     * Writes to a sibling data.yml.tmp and then moves it over data.yml, so an error while writing
     * leaves the previous data.yml in place. Does nothing before load or when nothing changed.
     */
    public synchronized void save() {
        if (data == null || !dirty) {
            return;
        }
        final Path target = file.toPath();
        final Path temporary = target.resolveSibling(file.getName() + ".tmp");
        try {
            // Counter changes exist only in counterCache until this call; without it every
            // increment since the last save would be left out of the file.
            flushCounterCache();
            // Math.max keeps a newer format number read from disk: a file at version 3 stays 3,
            // while a file at 0 is written as 1.
            int version = Math.max(CURRENT_DATA_VERSION, data.getInt("data-version", 0));
            data.set("data-version", version);
            data.save(temporary.toFile());
            try {
                // An atomic replace is tried first; filesystems that cannot do it fall back to a
                // plain replacing move.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (final java.nio.file.AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after the move succeeds; on an IOException dirty stays set, so the next
            // save tries again.
            this.dirty = false;
        } catch (final IOException exception) {
            plugin.getLogger().warning("Could not save data.yml safely: " + exception.getMessage());
            try {
                // Removes a leftover temporary file; a failure to delete it is ignored because the
                // warning has already been logged.
                Files.deleteIfExists(temporary);
            } catch (final IOException ignored) {
            }
        }
    }

    public synchronized long getFirstJoin(final UUID playerId) {
        // 0 when no first join has been stored.
        return data.getLong(path(playerId, "first-join"), 0L);
    }

    /**
     * Writes only when the key is absent, so the first timestamp stored for a player is kept and
     * later calls change nothing.
     */
    public synchronized void setFirstJoinIfAbsent(final UUID playerId, final long timestampMillis) {
        final String path = path(playerId, "first-join");
        if (!data.contains(path)) {
            data.set(path, timestampMillis);
            dirty = true;
        }
    }

    public synchronized long incrementCounter(final UUID playerId, final String key) {
        return incrementCounter(playerId, key, 1L);
    }

    /**
     * Non-positive amounts change nothing and only return the current value. Otherwise the cached
     * value grows, e.g. 5 plus 3 returns 8; it reaches the file at the next save through
     * flushCounterCache.
     */
    public synchronized long incrementCounter(final UUID playerId, final String key, final long amount) {
        if (amount <= 0L) {
            return getCounter(playerId, key);
        }
        // populateCaches loads every stored counter into this map, so starting an absent key at 0
        // matches the file after load.
        final Map<String, Long> counters = counterCache.computeIfAbsent(playerId, ignored -> new HashMap<>());
        final long current = counters.getOrDefault(key, 0L) + amount;
        counters.put(key, current);
        dirty = true;
        return current;
    }

    /**
     * The cached value wins; the configuration value, evaluated on every call, is used only for
     * keys the cache lacks, and a key found in neither reads as 0.
     */
    public synchronized long getCounter(final UUID playerId, final String key) {
        return counterCache.getOrDefault(playerId, Map.of()).getOrDefault(key,
                data.getLong(path(playerId, "counters." + key), 0L));
    }

    /**
     * Returns an immutable set of the UUID keys under players, skipping keys that are not valid
     * UUIDs; it is empty before load or when no players exist.
     */
    public synchronized Set<UUID> getKnownPlayerIds() {
        final ConfigurationSection players = data == null ? null : data.getConfigurationSection("players");
        if (players == null) {
            return Set.of();
        }
        final var result = new LinkedHashSet<UUID>();
        for (final String key : players.getKeys(false)) {
            try {
                result.add(UUID.fromString(key));
            } catch (final IllegalArgumentException ignored) {
            }
        }
        return Set.copyOf(result);
    }

    public synchronized boolean hasVanillaStatsImport(final UUID playerId) {
        return data.contains(path(playerId, "imports.vanilla-stats"));
    }

    /**
     * Skips the write when the same timestamp is already stored; negative timestamps are stored as
     * 0.
     */
    public synchronized void markVanillaStatsImport(final UUID playerId, final long timestampMillis) {
        final String marker = path(playerId, "imports.vanilla-stats");
        if (data.getLong(marker, 0L) == timestampMillis && data.contains(marker)) {
            return;
        }
        data.set(marker, Math.max(0L, timestampMillis));
        dirty = true;
    }

    /**
     * Removes the key from both the cache and the configuration. Removing it from the cache
     * matters, since flushCounterCache would otherwise write it back at the next save. dirty is
     * set only if either place held the key.
     */
    public synchronized void resetCounter(final UUID playerId, final String key) {
        final Map<String, Long> counters = counterCache.get(playerId);
        boolean found = counters != null && counters.remove(key) != null;
        final String path = path(playerId, "counters." + key);
        if (data.contains(path)) {
            data.set(path, null);
            found = true;
        }
        if (found) {
            dirty = true;
        }
    }

    /**
     * The list is copied first, so later changes by the caller cannot reach the cache; an equal
     * cached list means nothing is written. Otherwise the whole list is replaced by maps whose key
     * names match those readDeaths expects.
     */
    public synchronized void saveDeaths(final UUID playerId,
            final java.util.List<DeathLogService.DeathEntry> deaths) {
        final java.util.List<DeathLogService.DeathEntry> copy = java.util.List.copyOf(deaths);
        if (copy.equals(deathCache.get(playerId))) {
            return;
        }
        final var values = new java.util.ArrayList<Map<String, Object>>();
        for (final var death : copy) {
            final Map<String, Object> value = new LinkedHashMap<>();
            value.put("timestamp", death.timestamp());
            value.put("cause", death.cause());
            value.put("world", death.world());
            value.put("x", death.x());
            value.put("y", death.y());
            value.put("z", death.z());
            value.put("rank-loss", death.rankPointsLost());
            values.add(value);
        }
        data.set(path(playerId, "deaths"), values);
        deathCache.put(playerId, copy);
        dirty = true;
    }

    public synchronized java.util.List<DeathLogService.DeathEntry> getDeaths(final UUID playerId) {
        // Served only from the cache, which load fills for every player with a valid UUID; unknown
        // players get an empty list.
        return deathCache.getOrDefault(playerId, java.util.List.of());
    }

    /**
     * Returns true only when something was written. The name is stored under snapshot.name, and
     * each entry of snapshot.toMap() under snapshot.<key>.
     */
    public synchronized boolean saveSnapshot(final UUID playerId, final String playerName, final StatsSnapshot snapshot) {
        final StoredSnapshot existing = snapshotCache.get(playerId);
        if (existing != null && existing.name().equals(playerName) && existing.stats().equals(snapshot)) {
            return false;
        }
        final String base = path(playerId, "snapshot");
        data.set(base + ".name", playerName);
        for (final var entry : snapshot.toMap().entrySet()) {
            data.set(base + "." + entry.getKey(), entry.getValue());
        }
        snapshotCache.put(playerId, new StoredSnapshot(playerId, playerName, snapshot));
        dirty = true;
        return true;
    }

    public synchronized Map<UUID, StoredSnapshot> getSnapshots() {
        // Immutable copy, so callers cannot change the cache through the returned map.
        return Map.copyOf(snapshotCache);
    }

    /**
     * Without a season section the result is inactive(); missing keys take the defaults shown, and
     * the record constructor turns negative times into 0.
     */
    public synchronized SeasonState getSeasonState() {
        final ConfigurationSection section = data.getConfigurationSection("season");
        if (section == null) {
            return SeasonState.inactive();
        }
        return new SeasonState(
                section.getBoolean("active", false),
                section.getString("id", ""),
                section.getString("name", ""),
                section.getLong("start", 0L),
                section.getLong("end", 0L),
                section.getLong("ended-at", 0L));
    }

    /**
     * Null is stored as the inactive state. dirty is set on every call, even when the stored
     * values are already equal.
     */
    public synchronized void saveSeasonState(final SeasonState state) {
        final SeasonState normalized = state == null ? SeasonState.inactive() : state;
        data.set("season.active", normalized.active());
        data.set("season.id", normalized.id());
        data.set("season.name", normalized.name());
        data.set("season.start", normalized.startAt());
        data.set("season.end", normalized.endAt());
        data.set("season.ended-at", normalized.endedAt());
        dirty = true;
    }

    /**
     * Cache first. On a miss only the keys in supportedKeys are read, and the result is cached; a
     * player without a season-baseline section gets null.
     */
    public synchronized StatsSnapshot getSeasonBaseline(final UUID playerId) {
        final StatsSnapshot cached = seasonBaselineCache.get(playerId);
        if (cached != null) {
            return cached;
        }
        final ConfigurationSection section = data.getConfigurationSection(path(playerId, "season-baseline"));
        if (section == null) {
            return null;
        }
        final Map<String, Object> values = new HashMap<>();
        for (final String key : StatsSnapshot.supportedKeys()) {
            values.put(key, section.get(key));
        }
        final StatsSnapshot result = StatsSnapshot.fromMap(values);
        seasonBaselineCache.put(playerId, result);
        return result;
    }

    /**
     * Null is ignored and a baseline equal to the cached one is not rewritten; otherwise each
     * toMap entry is written under season-baseline.
     */
    public synchronized void saveSeasonBaseline(final UUID playerId, final StatsSnapshot baseline) {
        if (baseline == null) {
            return;
        }
        if (baseline.equals(seasonBaselineCache.get(playerId))) {
            return;
        }
        final String base = path(playerId, "season-baseline");
        for (final var entry : baseline.toMap().entrySet()) {
            data.set(base + "." + entry.getKey(), entry.getValue());
        }
        seasonBaselineCache.put(playerId, baseline);
        dirty = true;
    }

    /**
     * Removes baselines from two sources: every cached player, and every valid UUID under players
     * whose season-baseline exists in the configuration, so baselines that were never cached are
     * also cleared. Each cached player counts as a change even if nothing was stored.
     */
    public synchronized void clearSeasonBaselines() {
        boolean changed = false;
        for (final UUID playerId : new ArrayList<>(seasonBaselineCache.keySet())) {
            data.set(path(playerId, "season-baseline"), null);
            changed = true;
        }
        final ConfigurationSection players = data.getConfigurationSection("players");
        if (players != null) {
            for (final String key : players.getKeys(false)) {
                try {
                    final String path = path(UUID.fromString(key), "season-baseline");
                    if (data.contains(path)) {
                        data.set(path, null);
                        changed = true;
                    }
                } catch (final IllegalArgumentException ignored) {
                }
            }
        }
        if (!seasonBaselineCache.isEmpty()) {
            seasonBaselineCache.clear();
        }
        if (changed) {
            dirty = true;
        }
    }

    /**
     * Each winner map is copied into a LinkedHashMap, so later changes by the caller do not reach
     * the configuration and the key order is kept. A null list stores an empty list, and dirty is
     * always set.
     */
    public synchronized void saveSeasonWinners(final java.util.List<Map<String, Object>> winners) {
        final var copy = new java.util.ArrayList<Map<String, Object>>();
        if (winners != null) {
            for (final var winner : winners) {
                copy.add(new LinkedHashMap<>(winner));
            }
        }
        data.set("season.last-winners", copy);
        dirty = true;
    }

    public synchronized java.util.List<Map<?, ?>> getSeasonWinners() {
        // Immutable copy of the stored list; Bukkit's getMapList gives an empty list when the key
        // is missing.
        return java.util.List.copyOf(data.getMapList("season.last-winners"));
    }

    public synchronized StreakData getStreak(final UUID playerId) {
        // Unknown players get an empty streak, which is not stored until saveStreak is called.
        return streakCache.getOrDefault(playerId, StreakData.empty());
    }

    /**
     * Null is stored as an empty streak. Objects.equals also covers a player without a cached
     * entry, so the first save always writes.
     */
    public synchronized void saveStreak(final UUID playerId, final StreakData streak) {
        final StreakData normalized = streak == null ? StreakData.empty() : streak;
        if (Objects.equals(streakCache.get(playerId), normalized)) {
            return;
        }
        final String base = path(playerId, "streak");
        data.set(base + ".current", Math.max(0, normalized.current()));
        data.set(base + ".best", Math.max(0, normalized.best()));
        data.set(base + ".last-qualified", normalized.lastQualifiedDate());
        data.set(base + ".tracking-date", normalized.trackingDate());
        data.set(base + ".day-seconds", Math.max(0L, normalized.daySeconds()));
        data.set(base + ".day-activity", Math.max(0L, normalized.dayActivity()));
        streakCache.put(playerId, normalized);
        dirty = true;
    }

    public synchronized Set<String> getCompletedAchievements(final UUID playerId) {
        // Immutable copy; an unknown player gets an empty set.
        return Set.copyOf(achievementCache.getOrDefault(playerId, Set.of()));
    }

    /**
     * Returns false for a null or blank id and for an id already completed, writing nothing.
     * Otherwise the whole set is rewritten, e.g. completing c after a and b stores [a, b, c].
     */
    public synchronized boolean completeAchievement(final UUID playerId, final String achievementId) {
        if (achievementId == null || achievementId.isBlank()) {
            return false;
        }
        final Set<String> completed = achievementCache.computeIfAbsent(playerId, ignored -> new LinkedHashSet<>());
        if (!completed.add(achievementId)) {
            return false;
        }
        data.set(path(playerId, "achievements.completed"), new ArrayList<>(completed));
        dirty = true;
        return true;
    }

    /**
     * Stores the period key next to the baseline values under periods.<prefix>.baseline; dirty is
     * set on every call.
     */
    public synchronized void savePeriod(final UUID playerId, final String prefix, final String key, final StatsSnapshot baseline) {
        final String base = path(playerId, "periods." + prefix);
        data.set(base + ".key", key);
        for (final var entry : baseline.toMap().entrySet()) {
            data.set(base + ".baseline." + entry.getKey(), entry.getValue());
        }
        dirty = true;
    }

    /**
     * The presence of the key entry decides whether a period exists; baseline values that are
     * missing are passed to StatsSnapshot.fromMap as null.
     */
    public synchronized PeriodBaseline getPeriod(final UUID playerId, final String prefix) {
        final String base = path(playerId, "periods." + prefix);
        if (!data.contains(base + ".key")) {
            return null;
        }
        final Map<String, Object> map = new HashMap<>();
        for (final String key : StatsSnapshot.supportedKeys()) {
            map.put(key, data.get(base + ".baseline." + key));
        }
        return new PeriodBaseline(data.getString(base + ".key", ""), StatsSnapshot.fromMap(map));
    }

    /**
     * Removes the whole periods.<prefix> subtree; dirty is set even when nothing was stored.
     */
    public synchronized void resetPeriod(final UUID playerId, final String prefix) {
        data.set(path(playerId, "periods." + prefix), null);
        dirty = true;
    }

    public synchronized long getRankPenalty(final UUID playerId) {
        return data.getLong(path(playerId, "rank.death-penalty"), 0L);
    }

    /**
     * Negative amounts add nothing: a total of 10 with amount -4 stays 10 but is still written,
     * while amount 5 gives 15.
     */
    public synchronized long addRankPenalty(final UUID playerId, final long amount) {
        final long updated = getRankPenalty(playerId) + Math.max(0L, amount);
        data.set(path(playerId, "rank.death-penalty"), updated);
        dirty = true;
        return updated;
    }

    public synchronized long getLastRankPenalty(final UUID playerId) {
        return data.getLong(path(playerId, "rank.last-penalty"), 0L);
    }

    public synchronized void setLastRankPenalty(final UUID playerId, final long timestampMillis) {
        data.set(path(playerId, "rank.last-penalty"), timestampMillis);
        dirty = true;
    }

    /**
     * Removes the whole rank subtree, both the penalty total and the last-penalty timestamp.
     */
    public synchronized void resetRankPenalty(final UUID playerId) {
        data.set(path(playerId, "rank"), null);
        dirty = true;
    }

    /**
     * Clears statistics, rank, streak, achievements, baselines and the import marker from both the
     * configuration and the caches. first-join, display, notification and privacy entries stay
     * stored, which is why notificationCache is left alone. path() with an empty suffix yields a
     * trailing dot, so base + "counters" forms a valid path.
     */
    public synchronized void resetStatistics(final UUID playerId) {
        final String base = path(playerId, "");
        data.set(base + "counters", null);
        data.set(base + "deaths", null);
        data.set(base + "snapshot", null);
        data.set(base + "periods", null);
        data.set(base + "rank", null);
        data.set(base + "streak", null);
        data.set(base + "achievements", null);
        data.set(base + "season-baseline", null);
        data.set(base + "imports.vanilla-stats", null);
        counterCache.remove(playerId);
        deathCache.remove(playerId);
        snapshotCache.remove(playerId);
        streakCache.remove(playerId);
        achievementCache.remove(playerId);
        seasonBaselineCache.remove(playerId);
        dirty = true;
    }

    /**
     * Returns the final file reference without locking.
     */
    public File getDataFile() {
        return file;
    }

    public synchronized int getDataVersion() {
        // 0 before load has run.
        return data == null ? 0 : data.getInt("data-version", 0);
    }

    /**
     * Runs once at the end of load, after the caches are filled. Version 0 files only get the
     * current number stamped and are marked dirty so the stamp is written.
     */
    private void migrate(final int fromVersion) {
        if (fromVersion < 1) {
            // Unversioned files keep their keys; they are only stamped with the current version.
            data.set("data-version", CURRENT_DATA_VERSION);
            dirty = true;
        }
        if (fromVersion > CURRENT_DATA_VERSION) {
            // Newer files are not rewritten here; save also keeps their higher number through
            // Math.max.
            plugin.getLogger().warning("data.yml was created by a newer BasicStats version (format " + fromVersion
                    + "). Unknown fields will be preserved.");
        }
    }

    /**
     * The current time in milliseconds goes into the copy's name, so repeated failures produce
     * separate copies. A failed copy is only logged and loading continues.
     */
    private void preserveCorruptFile() {
        try {
            final Path corrupt = file.toPath().resolveSibling("data.yml.corrupt-" + System.currentTimeMillis() + ".yml");
            Files.copy(file.toPath(), corrupt, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (final IOException copyException) {
            plugin.getLogger().warning("Could not preserve the corrupt data.yml: " + copyException.getMessage());
        }
    }

    /**
     * Looks in the backups folder for files named data-*.yml, tries them from newest to oldest
     * modification time, and returns the first that parses; null when there is no folder, no match
     * or no readable backup.
     */
    private FileConfiguration restoreLatestBackup() {
        final File directory = new File(plugin.getDataFolder(), "backups");
        if (!directory.isDirectory()) {
            return null;
        }
        final File[] candidates = directory.listFiles((ignored, name) -> name.startsWith("data-") && name.endsWith(".yml"));
        // listFiles returns null when the folder cannot be read.
        if (candidates == null) {
            return null;
        }
        return java.util.Arrays.stream(candidates)
                .sorted(java.util.Comparator.comparingLong(File::lastModified).reversed())
                .map(this::loadBackup)
                .filter(java.util.Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Any failure while parsing gives null, so the stream in restoreLatestBackup moves on to the
     * next older backup.
     */
    private FileConfiguration loadBackup(final File backup) {
        final FileConfiguration candidate = new YamlConfiguration();
        try {
            candidate.load(backup);
            return candidate;
        } catch (final Exception ignored) {
            return null;
        }
    }

    public synchronized boolean hasDisplayPreference(final UUID playerId) {
        // True only once an explicit choice is stored, as distinct from isDisplayEnabled falling
        // back to a default.
        return data.contains(path(playerId, "display.enabled"));
    }

    public synchronized boolean isDisplayEnabled(final UUID playerId, final boolean fallback) {
        return data.getBoolean(path(playerId, "display.enabled"), fallback);
    }

    /**
     * Passing !enabled as the default makes a missing key compare unequal, so the first call
     * always writes. Example: enabled true with no key reads false and is stored.
     */
    public synchronized void setDisplayEnabled(final UUID playerId, final boolean enabled) {
        final String path = path(playerId, "display.enabled");
        if (data.getBoolean(path, !enabled) == enabled && data.contains(path)) {
            return;
        }
        data.set(path, enabled);
        dirty = true;
    }

    public synchronized String getDisplayMode(final UUID playerId, final String fallback) {
        return data.getString(path(playerId, "display.mode"), fallback);
    }

    /**
     * mode must not be null, since equals is called on it; an unchanged mode writes nothing.
     */
    public synchronized void setDisplayMode(final UUID playerId, final String mode) {
        final String path = path(playerId, "display.mode");
        if (mode.equals(data.getString(path))) {
            return;
        }
        data.set(path, mode);
        dirty = true;
    }

    public synchronized String getDisplayLayout(final UUID playerId, final String fallback) {
        return data.getString(path(playerId, "display.layout"), fallback);
    }

    /**
     * layout must not be null, since equals is called on it; an unchanged layout writes nothing.
     */
    public synchronized void setDisplayLayout(final UUID playerId, final String layout) {
        final String path = path(playerId, "display.layout");
        if (layout.equals(data.getString(path))) {
            return;
        }
        data.set(path, layout);
        dirty = true;
    }

    /**
     * The cache answers first; keys it lacks, including stored non-boolean values, fall through to
     * the configuration with the given fallback.
     */
    public synchronized boolean getNotificationPreference(final UUID playerId, final String key,
            final boolean fallback) {
        final Map<String, Boolean> preferences = notificationCache.get(playerId);
        if (preferences != null && preferences.containsKey(key)) {
            return preferences.get(key);
        }
        return data.getBoolean(path(playerId, "notifications." + key), fallback);
    }

    /**
     * The write is skipped only when both the cache and the stored value already equal enabled;
     * the !enabled default makes a missing stored key count as different.
     */
    public synchronized void setNotificationPreference(final UUID playerId, final String key,
            final boolean enabled) {
        final Map<String, Boolean> preferences =
                notificationCache.computeIfAbsent(playerId, ignored -> new HashMap<>());
        if (Objects.equals(preferences.get(key), enabled)
                && data.getBoolean(path(playerId, "notifications." + key), !enabled) == enabled) {
            return;
        }
        preferences.put(key, enabled);
        data.set(path(playerId, "notifications." + key), enabled);
        dirty = true;
    }

    /** Returns null until the player has made an explicit Explorer-name decision. */
    public synchronized Boolean getExplorerNameConsent(final UUID playerId) {
        // A stored decision of either value returns a Boolean; only the absence of the key gives
        // null.
        final String decisionPath = path(playerId, "privacy.explorer-name-consent.decision");
        if (!data.contains(decisionPath)) {
            return null;
        }
        return data.getBoolean(decisionPath, false);
    }

    public synchronized String getExplorerPublicName(final UUID playerId) {
        // Empty string when no name is stored.
        return data.getString(path(playerId,
                "privacy.explorer-name-consent.public-name"), "");
    }

    /**
     * Skips the write when a decision exists and both the decision and the name already match. A
     * refusal always stores an empty public name, whatever name is passed in.
     */
    public synchronized void setExplorerNameConsent(final UUID playerId, final boolean allowed,
            final String publicName) {
        final String base = path(playerId, "privacy.explorer-name-consent");
        final String safeName = publicName == null ? "" : publicName;
        if (data.contains(base + ".decision")
                && data.getBoolean(base + ".decision", false) == allowed
                && safeName.equals(data.getString(base + ".public-name", ""))) {
            return;
        }
        data.set(base + ".decision", allowed);
        data.set(base + ".public-name", allowed ? safeName : "");
        dirty = true;
    }

    /**
     * Removes the whole consent subtree; dirty is set only if it existed.
     */
    public synchronized void clearExplorerNameConsent(final UUID playerId) {
        final String base = path(playerId, "privacy.explorer-name-consent");
        if (!data.contains(base)) {
            return;
        }
        data.set(base, null);
        dirty = true;
    }

    /**
     * Builds keys such as players.<uuid>.counters.kills; an empty suffix leaves a trailing dot.
     */
    private String path(final UUID playerId, final String suffix) {
        return "players." + playerId + "." + suffix;
    }

    /**
     * Fills every cache from the configuration. A key that is not a valid UUID is logged and that
     * player is skipped, and a player entry that is not a section is passed over.
     */
    private void populateCaches() {
        final ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        for (final String key : players.getKeys(false)) {
            try {
                final UUID playerId = UUID.fromString(key);
                final ConfigurationSection player = players.getConfigurationSection(key);
                if (player == null) {
                    continue;
                }
                // Non-numeric counter values are read as 0.
                final ConfigurationSection counters = player.getConfigurationSection("counters");
                if (counters != null) {
                    final Map<String, Long> values = new HashMap<>();
                    for (final String counter : counters.getKeys(false)) {
                        values.put(counter, counters.getLong(counter, 0L));
                    }
                    counterCache.put(playerId, values);
                }
                // Each valid player gets a death entry, an empty list when none are stored, which
                // saveDeaths compares against.
                deathCache.put(playerId, readDeaths(player.getMapList("deaths")));
                final ConfigurationSection snapshot = player.getConfigurationSection("snapshot");
                if (snapshot != null) {
                    final Map<String, Object> values = new HashMap<>();
                    for (final String stat : StatsSnapshot.supportedKeys()) {
                        values.put(stat, snapshot.get(stat));
                    }
                    // The name falls back to the UUID key text when the snapshot has no name.
                    snapshotCache.put(playerId, new StoredSnapshot(playerId,
                            snapshot.getString("name", key), StatsSnapshot.fromMap(values)));
                }
                final ConfigurationSection seasonBaseline = player.getConfigurationSection("season-baseline");
                if (seasonBaseline != null) {
                    final Map<String, Object> values = new HashMap<>();
                    for (final String stat : StatsSnapshot.supportedKeys()) {
                        values.put(stat, seasonBaseline.get(stat));
                    }
                    seasonBaselineCache.put(playerId, StatsSnapshot.fromMap(values));
                }
                final ConfigurationSection streak = player.getConfigurationSection("streak");
                if (streak != null) {
                    streakCache.put(playerId, new StreakData(streak.getInt("current", 0),
                            streak.getInt("best", 0), streak.getString("last-qualified", ""),
                            streak.getString("tracking-date", ""), streak.getLong("day-seconds", 0L),
                            streak.getLong("day-activity", 0L)));
                }
                // An empty list leaves no cache entry; getCompletedAchievements then returns an
                // empty set.
                final java.util.List<String> achievements = player.getStringList("achievements.completed");
                if (!achievements.isEmpty()) {
                    achievementCache.put(playerId, new LinkedHashSet<>(achievements));
                }
                final ConfigurationSection notifications =
                        player.getConfigurationSection("notifications");
                if (notifications != null) {
                    final Map<String, Boolean> values = new HashMap<>();
                    for (final String notificationKey : notifications.getKeys(false)) {
                        if (notifications.isBoolean(notificationKey)) {
                            values.put(notificationKey, notifications.getBoolean(notificationKey));
                        }
                    }
                    if (!values.isEmpty()) {
                        notificationCache.put(playerId, values);
                    }
                }
            } catch (final IllegalArgumentException ignored) {
                plugin.getLogger().warning("Invalid UUID in data.yml: " + key);
            }
        }
    }

    /**
     * Missing or non-numeric fields become 0, a missing cause becomes Unknown and a missing world
     * becomes world. Example: an entry holding only cause lava gives timestamp 0 and position 0,
     * 0, 0 in world.
     */
    private java.util.List<DeathLogService.DeathEntry> readDeaths(final java.util.List<Map<?, ?>> values) {
        final var deaths = new java.util.ArrayList<DeathLogService.DeathEntry>();
        for (final var value : values) {
            deaths.add(new DeathLogService.DeathEntry(number(value.get("timestamp")).longValue(),
                    string(value.get("cause"), "Unknown"), string(value.get("world"), "world"),
                    number(value.get("x")).intValue(), number(value.get("y")).intValue(),
                    number(value.get("z")).intValue(), number(value.get("rank-loss")).intValue()));
        }
        return java.util.List.copyOf(deaths);
    }

    /**
     * Writes every cached counter, changed or not; counters removed by resetCounter or
     * resetStatistics are no longer in the cache, so they stay deleted.
     */
    private void flushCounterCache() {
        for (final var player : counterCache.entrySet()) {
            for (final var counter : player.getValue().entrySet()) {
                data.set(path(player.getKey(), "counters." + counter.getKey()), counter.getValue());
            }
        }
    }

    private static Number number(final Object value) {
        // Anything that is not a Number, null included, becomes 0.
        return value instanceof Number number ? number : Integer.valueOf(0);
    }

    private static String string(final Object value, final String fallback) {
        // Non-string values are converted with String.valueOf, e.g. 42 becomes "42"; only null
        // takes the fallback.
        return value == null ? fallback : String.valueOf(value);
    }

    public record StoredSnapshot(UUID uuid, String name, StatsSnapshot stats) {}

    public record PeriodBaseline(String key, StatsSnapshot baseline) {}

    /**
     * Streak record whose constructor turns negative counts and times into 0 and null dates into
     * empty strings, so stored and cached values compare equal after normalizing.
     */
    public record StreakData(int current, int best, String lastQualifiedDate, String trackingDate,
            long daySeconds, long dayActivity) {
        public StreakData {
            current = Math.max(0, current);
            best = Math.max(0, best);
            lastQualifiedDate = lastQualifiedDate == null ? "" : lastQualifiedDate;
            trackingDate = trackingDate == null ? "" : trackingDate;
            daySeconds = Math.max(0L, daySeconds);
            dayActivity = Math.max(0L, dayActivity);
        }

        public static StreakData empty() {
            return new StreakData(0, 0, "", "", 0L, 0L);
        }
    }

    /**
     * Season record whose constructor turns null text into empty strings and negative times into
     * 0; inactive() is the state used when no season is stored.
     */
    public record SeasonState(boolean active, String id, String name, long startAt, long endAt, long endedAt) {
        public SeasonState {
            id = id == null ? "" : id;
            name = name == null ? "" : name;
            startAt = Math.max(0L, startAt);
            endAt = Math.max(0L, endAt);
            endedAt = Math.max(0L, endedAt);
        }

        public static SeasonState inactive() {
            return new SeasonState(false, "", "", 0L, 0L, 0L);
        }
    }
}
