/*
 * Runs timed seasons on top of lifetime stats. Starting a season saves a season state and a
 * baseline snapshot for each player, and season stats are later computed as current totals minus
 * that baseline. Season points are a weighted sum of those differences, and leaderboards rank
 * every stored or online player by points or by one stat. A repeating sync task and the status
 * getters call checkExpiry, which closes an overdue season: it stores the winners, runs the
 * configured reward commands and broadcasts a message. The constructor registers the join listener
 * and calls reload, so the weights and flags are loaded before start schedules the expiry task.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class SeasonService implements Listener {
    /**
     * Milliseconds in one day, used for season lengths; for example, 7 days is 604,800,000 ms.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * Stats that leaderboards accept; season-points is computed from pointWeights rather than read
     * from a snapshot.
     */
    private static final List<String> SUPPORTED_STATS = List.of(
            "season-points",
            "playtime-hours",
            "blocks-broken",
            "blocks-placed",
            "items-crafted",
            "player-kills",
            "mob-kills",
            "walked-km",
            "damage-dealt",
            "damage-taken",
            "jumps",
            "deaths"
    );

    private final Main plugin;
    private final DataStore dataStore;
    private final StatsService statsService;
    /**
     * Maps a stat key to its point multiplier for getSeasonPoints; reload fills it from config or
     * from the built-in defaults.
     */
    private final Map<String, Double> pointWeights = new HashMap<>();
    private boolean enabled;
    private int leaderboardSize;
    private String defaultStat;
    /**
     * Scheduler task id of the expiry check, or -1 when no task is running.
     */
    private int task = -1;

    public SeasonService(Main plugin, DataStore dataStore, StatsService statsService) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.statsService = statsService;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Loads config here so that the getters and onJoin see real settings even before start is
        // called.
        reload();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("seasons.enabled", false);
        // Clamps the size to 1..50, so a configured 0 becomes 1 and 80 becomes 50.
        leaderboardSize = Math.max(1, Math.min(50, plugin.getConfig().getInt("seasons.leaderboard-size", 10)));
        // Aliases such as "points" or "PLAYTIME_HOURS" map to canonical keys; an unsupported
        // result falls back to season-points just below.
        defaultStat = normalizeStat(plugin.getConfig().getString("seasons.default-stat", "season-points"));
        if (!SUPPORTED_STATS.contains(defaultStat)) {
            defaultStat = "season-points";
        }
        pointWeights.clear();
        ConfigurationSection configured = plugin.getConfig().getConfigurationSection("seasons.point-weights");
        if (configured != null) {
            // Only keys that StatsSnapshot supports are read, so other config keys are ignored;
            // non-numeric and non-finite values are skipped.
            for (String stat : StatsSnapshot.supportedKeys()) {
                if (configured.isDouble(stat) || configured.isInt(stat) || configured.isLong(stat)) {
                    double weight = configured.getDouble(stat);
                    if (Double.isFinite(weight)) {
                        pointWeights.put(stat, weight);
                    }
                }
            }
        }
        // The defaults apply only when config yields no usable weight at all; deaths are negative,
        // so each death costs 10 points.
        if (pointWeights.isEmpty()) {
            pointWeights.put("playtime-hours", 10.0D);
            pointWeights.put("blocks-broken", 0.01D);
            pointWeights.put("blocks-placed", 0.01D);
            pointWeights.put("items-crafted", 0.02D);
            pointWeights.put("player-kills", 25.0D);
            pointWeights.put("mob-kills", 2.0D);
            pointWeights.put("walked-km", 1.0D);
            pointWeights.put("damage-dealt", 0.05D);
            pointWeights.put("damage-taken", 0.01D);
            pointWeights.put("jumps", 0.01D);
            pointWeights.put("deaths", -10.0D);
        }
    }

    public void start() {
        // Cancels any earlier task, so repeated start calls never leave two expiry checks running.
        stop();
        if (!enabled) {
            return;
        }
        // First check runs after 20 ticks, then every 1200 ticks, which is one minute at 20 ticks
        // per second.
        task = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::checkExpiry, 20L, 20L * 60L);
    }

    public void stop() {
        if (task != -1) {
            Bukkit.getScheduler().cancelTask(task);
            task = -1;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        // Expiry runs first, so a season past its end is closed before this method reports it.
        checkExpiry();
        return enabled && dataStore.getSeasonState().active();
    }

    public SeasonStatus getStatus() {
        checkExpiry();
        DataStore.SeasonState state = dataStore.getSeasonState();
        boolean active = enabled && state.active();
        return new SeasonStatus(
                enabled,
                active,
                state.id(),
                state.name(),
                state.startAt(),
                state.endAt(),
                state.endedAt(),
                remainingSeconds(state)
        );
    }

    public String getDefaultStat() {
        return defaultStat;
    }

    public int getLeaderboardSize() {
        return leaderboardSize;
    }

    public List<String> getSupportedStats() {
        return SUPPORTED_STATS;
    }

    public List<String> getPointWeightedStats() {
        return List.copyOf(pointWeights.keySet());
    }

    public long getRemainingSeconds() {
        return getStatus().remainingSeconds();
    }

    public boolean startSeason(String name, int days) {
        // isActive can itself end an expired season before this check; the length must be 1..365
        // days.
        if (!enabled || isActive() || name == null || name.isBlank() || days < 1 || days > 365) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Collapses runs of whitespace, so "  Winter   Cup " becomes "Winter Cup".
        String normalizedName = name.trim().replaceAll("\\s+", " ");
        // The id is the slug plus the start time in millis, so two seasons with the same name get
        // different ids.
        String id = slug(normalizedName) + "-" + now;
        // Baselines must be cleared first, because ensureBaseline keeps any existing baseline and
        // would otherwise reuse the last season's snapshots.
        dataStore.clearSeasonBaselines();
        // DAY_MILLIS is a long, so days * DAY_MILLIS is computed in long arithmetic and 365 days
        // cannot overflow.
        dataStore.saveSeasonState(new DataStore.SeasonState(true, id, normalizedName, now, now + days * DAY_MILLIS, 0L));
        // Covers only the players known at this point; later players get a baseline in onJoin or
        // on their first lookup.
        captureBaselines();
        return true;
    }

    public boolean endSeason() {
        if (!enabled) {
            return false;
        }
        DataStore.SeasonState state = dataStore.getSeasonState();
        if (!state.active()) {
            return false;
        }
        // Winners must be read while the state is still active; after the state is saved below,
        // getLeaderboard returns an empty list.
        List<SeasonEntry> winners = getLeaderboard("season-points");
        List<Map<String, Object>> storedWinners = new ArrayList<>();
        for (SeasonEntry winner : winners) {
            Map<String, Object> values = new HashMap<>();
            values.put("place", winner.place());
            values.put("uuid", winner.uuid().toString());
            values.put("name", winner.name());
            values.put("points", winner.value());
            storedWinners.add(values);
        }
        // Winners are stored before rewards run and before the state flips.
        dataStore.saveSeasonWinners(storedWinners);
        applyRewards(state, winners);
        // Keeps the id, name and planned times, and records the actual close time in endedAt.
        dataStore.saveSeasonState(new DataStore.SeasonState(
                false,
                state.id(),
                state.name(),
                state.startAt(),
                state.endAt(),
                System.currentTimeMillis()
        ));
        dataStore.clearSeasonBaselines();
        return true;
    }

    public boolean resetSeason() {
        // Resetting keeps the season's id and name but restarts its clock and everyone's progress.
        if (!enabled || !isActive()) {
            return false;
        }
        DataStore.SeasonState state = dataStore.getSeasonState();
        long now = System.currentTimeMillis();
        // Keeps the original length, at least one day; a 7-day season reset with 2 days left runs
        // 7 days from now.
        long duration = Math.max(DAY_MILLIS, state.endAt() - state.startAt());
        // With baselines cleared, captureBaselines below snapshots current totals, so every
        // player's season stats start again from zero.
        dataStore.clearSeasonBaselines();
        dataStore.saveSeasonState(new DataStore.SeasonState(true, state.id(), state.name(), now, now + duration, 0L));
        captureBaselines();
        return true;
    }

    // Season stats are the current totals minus the baseline captured when the season began.
    public StatsSnapshot getSeasonStats(OfflinePlayer player) {
        if (player == null || !activeState()) {
            return StatsSnapshot.zero();
        }
        // If the player has no baseline yet, current totals become the baseline, so their first
        // lookup shows zero progress.
        StatsSnapshot baseline = ensureBaseline(player.getUniqueId());
        return statsService.getStats(player).subtract(baseline);
    }

    public double getSeasonPoints(OfflinePlayer player) {
        StatsSnapshot stats = getSeasonStats(player);
        double score = 0.0D;
        for (Map.Entry<String, Double> weight : pointWeights.entrySet()) {
            score += stats.value(weight.getKey()) * weight.getValue();
        }
        // A negative total, for example when deaths outweigh gains, is floored at 0.
        return Math.max(0.0D, score);
    }

    public List<SeasonEntry> getLeaderboard(String requestedStat) {
        if (!activeState()) {
            return List.of();
        }
        String stat = normalizeStat(requestedStat);
        if (!SUPPORTED_STATS.contains(stat)) {
            return List.of();
        }
        List<SeasonEntry> entries = new ArrayList<>();
        for (UUID uuid : knownPlayers()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            StatsSnapshot stats = getSeasonStats(player);
            // For season-points the value comes from getSeasonPoints, which computes the season
            // stats again; any other stat reads the raw difference.
            double value = stat.equals("season-points") ? getSeasonPoints(player) : stats.value(stat);
            // Only players with no season change at all and no positive value are dropped; players
            // with some activity stay listed even at zero.
            if (value <= 0.0D && stats.equals(StatsSnapshot.zero())) {
                continue;
            }
            entries.add(new SeasonEntry(uuid, plugin.getPlainPlayerDisplayName(player), stats, value, 0));
        }
        // Highest value first; ties are ordered by name without regard to case.
        entries.sort(Comparator.comparingDouble(SeasonEntry::value).reversed()
                .thenComparing(SeasonEntry::name, String.CASE_INSENSITIVE_ORDER));
        List<SeasonEntry> result = new ArrayList<>();
        int limit = Math.min(leaderboardSize, entries.size());
        for (int index = 0; index < limit; index++) {
            SeasonEntry entry = entries.get(index);
            // Places are known only after sorting, so each entry is rebuilt with its 1-based
            // place.
            result.add(new SeasonEntry(entry.uuid(), entry.name(), entry.stats(), entry.value(), index + 1));
        }
        return List.copyOf(result);
    }

    public List<Map<?, ?>> getLastWinners() {
        return dataStore.getSeasonWinners();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A player first seen during the season gets a baseline on join, so totals from before
        // joining are not counted.
        if (!enabled || !dataStore.getSeasonState().active()) {
            return;
        }
        ensureBaseline(event.getPlayer().getUniqueId());
    }

    private void checkExpiry() {
        if (!enabled) {
            return;
        }
        DataStore.SeasonState state = dataStore.getSeasonState();
        // An endAt of 0 means no planned end; otherwise the season closes once the current time
        // reaches endAt.
        if (state.active() && state.endAt() > 0L && state.endAt() <= System.currentTimeMillis()) {
            endSeason();
            // Uses the state read before endSeason, so the season name is still available for the
            // message.
            broadcast("season.ended", Map.of("name", state.name()));
        }
    }

    private boolean activeState() {
        return enabled && dataStore.getSeasonState().active();
    }

    private void captureBaselines() {
        // ensureBaseline creates only missing baselines and keeps existing ones.
        for (UUID uuid : knownPlayers()) {
            ensureBaseline(uuid);
        }
    }

    private StatsSnapshot ensureBaseline(UUID uuid) {
        StatsSnapshot baseline = dataStore.getSeasonBaseline(uuid);
        if (baseline != null) {
            return baseline;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        StatsSnapshot snapshot = statsService.getStats(player);
        dataStore.saveSeasonBaseline(uuid, snapshot);
        return snapshot;
    }

    private Set<UUID> knownPlayers() {
        // The set removes duplicates between stored ids and online players and keeps the stored
        // ids first.
        Set<UUID> players = new LinkedHashSet<>(dataStore.getKnownPlayerIds());
        Bukkit.getOnlinePlayers().forEach(player -> players.add(player.getUniqueId()));
        return players;
    }

    private void applyRewards(DataStore.SeasonState state, List<SeasonEntry> winners) {
        // Each reward entry matches a winner by its place; an entry without a numeric place reads
        // as 0 and never matches, since places start at 1.
        List<Map<?, ?>> configured = plugin.getConfig().getMapList("seasons.rewards");
        for (SeasonEntry winner : winners) {
            for (Map<?, ?> reward : configured) {
                int place = number(reward.get("place")).intValue();
                if (place != winner.place()) {
                    continue;
                }
                Object commandValue = reward.get("commands");
                if (!(commandValue instanceof List<?> commands)) {
                    continue;
                }
                for (Object rawCommand : commands) {
                    String command = String.valueOf(rawCommand).trim();
                    if (command.isBlank()) {
                        continue;
                    }
                    // Fills placeholders per winner, so "give %player% diamond" becomes "give
                    // <name> diamond" for that winner.
                    command = command
                            .replace("%player%", winner.name())
                            .replace("%uuid%", winner.uuid().toString())
                            .replace("%season%", state.name())
                            .replace("%place%", String.valueOf(winner.place()))
                            .replace("%season_points%", formatPoints(winner.value()));
                    // Runs each command as the console sender.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
            }
        }
    }

    private void broadcast(String key, Map<String, ?> values) {
        // Sends the message to the console and to each online player.
        plugin.getMessageService().send(Bukkit.getConsoleSender(), key, values);
        Bukkit.getOnlinePlayers().forEach(player -> plugin.getMessageService().send(player, key, values));
    }

    public String normalizeStat(String value) {
        if (value == null) {
            return "season-points";
        }
        // For example, "Mob_Kills" becomes "mob-kills".
        String normalized = value.toLowerCase(Locale.ROOT).replace('_', '-');
        return normalized.equals("points") || normalized.equals("season-score") ? "season-points" : normalized;
    }

    private String slug(String value) {
        // For example, "Winter Cup!" becomes "winter-cup"; a name with no letters or digits
        // becomes "season", and longer slugs are cut to 32 characters.
        String slug = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return slug.isBlank() ? "season" : slug.substring(0, Math.min(slug.length(), 32));
    }

    private long remainingSeconds(DataStore.SeasonState state) {
        if (!state.active() || state.endAt() <= 0L) {
            return 0L;
        }
        // Floors at 0 when the end time has passed but the expiry check has not yet run.
        return Math.max(0L, Duration.ofMillis(state.endAt() - System.currentTimeMillis()).toSeconds());
    }

    private String formatPoints(double value) {
        return statsService.formatNumber(value);
    }

    private static Number number(Object value) {
        // Any non-numeric value counts as 0.
        return value instanceof Number number ? number : 0;
    }

    public record SeasonStatus(boolean enabled, boolean active, String id, String name, long startAt, long endAt, long endedAt, long remainingSeconds) {
    }

    /**
     * value holds season points or the chosen stat's difference, and place is 0 until
     * getLeaderboard assigns ranks.
     */
    public record SeasonEntry(UUID uuid, String name, StatsSnapshot stats, double value, int place) {
    }
}
