/*
 * Tracks per-player daily streaks in one of three modes (login, playtime, activity) and stores
 * them through the plugin's data store. A repeating task and the join and quit handlers turn
 * elapsed time into seconds via accumulate and addDailyTime, while block, craft, damage and death
 * events count activity via recordActivity. Both paths go through ensureCurrentDay, which rolls
 * the stored tracking date over to today and may first qualify the day that just ended. qualify
 * extends or resets the streak, raises the best value, sends messages and runs configured reward
 * commands. sessionMarkers is shared by these paths, so start seeds it and stop flushes time
 * before clearing it.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class StreakService implements Listener {
    private final Main plugin;
    /**
     * Millisecond timestamp up to which each online player's playtime has already been added; a
     * player without an entry gets zero seconds on the next accumulate.
     */
    private final Map<UUID, Long> sessionMarkers = new HashMap<>();
    /**
     * Scheduler task id, or -1 while no repeating task is scheduled.
     */
    private int task = -1;
    private boolean enabled;
    private String mode;
    private ZoneId zone;
    private long minimumSeconds;
    private long minimumActivityEvents;
    private boolean notifyPlayer;

    public StreakService(Main plugin) {
        this.plugin = plugin;
        // Settings are loaded before the listener is registered, so handlers never run with a null
        // mode or zone.
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        // Cancelling any earlier task first means calling start twice still leaves a single
        // repeating task.
        stop();
        if (!enabled) {
            return;
        }
        // Every online player is marked from now, so time before start is not counted.
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            sessionMarkers.put(player.getUniqueId(), now);
        }

        // Update once per minute; playtime is still persisted per calendar day.
        task = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 1200L, 1200L);
    }

    public void stop() {
        if (task != -1) {
            Bukkit.getScheduler().cancelTask(task);
            task = -1;
        }
        // Remaining seconds since the last tick are flushed before the markers are cleared.
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            accumulate(player, now);
        }
        sessionMarkers.clear();
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("streaks.enabled", true);
        mode = plugin.getConfig().getString("streaks.mode", "playtime").toLowerCase(Locale.ROOT);
        if (!List.of("login", "playtime", "activity").contains(mode)) {
            mode = "playtime";
        }
        // Minutes become seconds and negatives clamp to zero, e.g. the default 30 gives 1800.
        minimumSeconds = Math.max(0L, plugin.getConfig().getLong("streaks.minimum-playtime-minutes", 30) * 60L);
        // At least one activity event is always required in activity mode.
        minimumActivityEvents = Math.max(1L, plugin.getConfig().getLong("streaks.minimum-activity-events", 1));
        notifyPlayer = plugin.getConfig().getBoolean("streaks.notify-player", true);
        zone = configuredZone();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Reads the stored record without rolling the day over, so daySeconds and dayActivity may
     * still belong to an earlier tracking date.
     */
    public StreakInfo getStreak(UUID uuid) {
        DataStore.StreakData state = plugin.getDataStore().getStreak(uuid);
        return new StreakInfo(state.current(), state.best(), state.daySeconds(),
                state.dayActivity(), minimumSeconds, mode);
    }

    public int getCurrent(UUID uuid) {
        return getStreak(uuid).current();
    }

    public int getBest(UUID uuid) {
        return getStreak(uuid).best();
    }

    /**
     * Runs every 1200 server ticks, as scheduled in start.
     */
    private void tick() {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            accumulate(player, now);
        }
    }

    private void accumulate(Player player, long now) {
        UUID uuid = player.getUniqueId();
        // A missing marker defaults to now, which yields zero seconds instead of counting time
        // since the epoch.
        long previous = sessionMarkers.getOrDefault(uuid, now);
        sessionMarkers.put(uuid, now);
        // The gap is capped at 300 seconds per call: markers 90 s apart add 90, but a 20-minute
        // gap adds only 300.
        long seconds = Math.max(0L, Math.min(300L, (now - previous) / 1000L));
        if (seconds > 0L) {
            addDailyTime(player, seconds);
        } else {
            // Even with nothing to add, the day still rolls over when the date has changed.
            ensureCurrentDay(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!enabled) {
            return;
        }
        // Resetting the marker on join keeps offline time out of the count.
        sessionMarkers.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        ensureCurrentDay(event.getPlayer());
        if (mode.equals("login")) {
            qualifyWhenReady(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!enabled) {
            return;
        }
        // The final partial minute is counted before the marker is dropped.
        accumulate(event.getPlayer(), System.currentTimeMillis());
        sessionMarkers.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        recordActivity(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        recordActivity(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            recordActivity(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            recordActivity(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        recordActivity(event.getEntity());
    }

    /**
     * Adds one event to today's count; only activity mode checks qualification here, since the
     * other modes do not depend on the count.
     */
    private void recordActivity(Player player) {
        if (!enabled) {
            return;
        }
        DataStore.StreakData state = ensureCurrentDay(player);
        DataStore.StreakData updated = new DataStore.StreakData(state.current(), state.best(),
                state.lastQualifiedDate(), state.trackingDate(), state.daySeconds(), state.dayActivity() + 1L);
        plugin.getDataStore().saveStreak(player.getUniqueId(), updated);
        if (mode.equals("activity")) {
            qualifyWhenReady(player);
        }
    }

    private void addDailyTime(Player player, long seconds) {
        DataStore.StreakData state = ensureCurrentDay(player);
        DataStore.StreakData updated = new DataStore.StreakData(state.current(), state.best(),
                state.lastQualifiedDate(), state.trackingDate(), state.daySeconds() + seconds, state.dayActivity());
        plugin.getDataStore().saveStreak(player.getUniqueId(), updated);
        // qualifyWhenReady runs ensureCurrentDay again, which re-reads the record just saved with
        // the added seconds.
        qualifyWhenReady(player);
    }

    /**
     * Compares the stored tracking date, kept as the ISO text from LocalDate.toString, with today
     * in the configured zone; on a mismatch it finalizes the old day and starts fresh counters.
     */
    private DataStore.StreakData ensureCurrentDay(Player player) {
        UUID uuid = player.getUniqueId();
        LocalDate today = today();
        DataStore.StreakData state = plugin.getDataStore().getStreak(uuid);
        if (today.toString().equals(state.trackingDate())) {
            return state;
        }

        // The old day gets one last qualification check; if it already qualified earlier, the
        // same-date check in qualify makes this a no-op.
        finalizePreviousDay(player, state);
        // Re-read, since finalizing may have just qualified the previous day.
        state = plugin.getDataStore().getStreak(uuid);

        // Only the daily counters reset; streak values and lastQualifiedDate carry over, and a
        // broken streak is reset only when the next qualify sees the gap.
        DataStore.StreakData updated = new DataStore.StreakData(state.current(), state.best(),
                state.lastQualifiedDate(), today.toString(), 0L, 0L);
        plugin.getDataStore().saveStreak(uuid, updated);
        return updated;
    }

    private void finalizePreviousDay(Player player, DataStore.StreakData state) {
        // A blank tracking date means there is no earlier day to finalize.
        if (state.trackingDate().isBlank() || !qualifies(state)) {
            return;
        }
        LocalDate previous = parseDate(state.trackingDate());
        if (previous != null) {
            qualify(player, state, previous);
        }
    }

    private void qualifyWhenReady(Player player) {
        DataStore.StreakData state = ensureCurrentDay(player);
        if (!qualifies(state)) {
            return;
        }
        qualify(player, state, today());
    }

    /**
     * The mode only adds the activity check, so login mode also needs the playtime minimum and a
     * join qualifies at once only when that minimum is zero or already met today.
     */
    private boolean qualifies(DataStore.StreakData state) {
        if (state.daySeconds() < minimumSeconds) {
            return false;
        }
        return !mode.equals("activity") || state.dayActivity() >= minimumActivityEvents;
    }

    /**
     * Repeated calls for the same date return early, so the streak grows at most once per day.
     */
    private void qualify(Player player, DataStore.StreakData state, LocalDate date) {
        String dateValue = date.toString();
        if (dateValue.equals(state.lastQualifiedDate())) {
            return;
        }

        LocalDate last = parseDate(state.lastQualifiedDate());
        // The streak grows only when the last qualified date is exactly the day before: last D
        // with current 4 gives 5 on D+1, but 1 on D+2 or when no valid last date exists.
        int current = last != null && last.plusDays(1).equals(date) ? state.current() + 1 : 1;
        // Computed before best is raised, and strictly greater, so tying the old best is not a new
        // record.
        boolean newRecord = current > state.best();
        int best = Math.max(state.best(), current);
        DataStore.StreakData updated = new DataStore.StreakData(current, best, dateValue,
                state.trackingDate(), state.daySeconds(), state.dayActivity());
        plugin.getDataStore().saveStreak(player.getUniqueId(), updated);

        // With no preference service, personal notifications count as enabled.
        boolean personalNotifications = plugin.getNotificationPreferenceService() == null
                || plugin.getNotificationPreferenceService().isEnabled(player, "streak");
        if (notifyPlayer && personalNotifications) {
            plugin.getMessageService().send(player, "streak.qualified", java.util.Map.of(
                    "days", current,
                    "best", best,
                    "minutes", Math.round(state.daySeconds() / 60.0)));
        }
        // Rewards are dispatched whatever the notification settings are.
        dispatchReward(player, current);

        // Record messages and dashboard entries only happen when a dashboard service exists.
        if (newRecord && plugin.getDashboardService() != null) {
            if (plugin.getNotificationPreferenceService() == null
                    || plugin.getNotificationPreferenceService().isEnabled(player, "record")) {
                plugin.getMessageService().send(player, "notifications.record", java.util.Map.of(
                        "category", "Streak",
                        "detail", current + " days (best: " + best + ")"));
            }
            plugin.getDashboardService().recordNewRecord(plugin.getPlayerDisplayName(player), "Streak",
                    current + " days (best: " + best + ")");
            // The threshold defaults to 7 and is never below 1; the long-streak notice is sent
            // only on new-record days at or above it.
            int threshold = Math.max(1, plugin.getConfig().getInt("notifications.discord.long-streak-threshold", 7));
            if (current >= threshold) {
                if (plugin.getNotificationPreferenceService() == null
                        || plugin.getNotificationPreferenceService().isEnabled(player, "streak")) {
                    plugin.getMessageService().send(player, "notifications.long-streak", java.util.Map.of(
                            "days", current,
                            "best", best));
                }
                plugin.getDashboardService().recordLongStreak(plugin.getPlayerDisplayName(player), current, best);
            }
        }
    }

    /**
     * Looks up a section keyed by the exact streak length, so streaks.rewards.7 fires only on the
     * day the streak reaches 7.
     */
    private void dispatchReward(Player player, int days) {
        ConfigurationSection reward = plugin.getConfig().getConfigurationSection("streaks.rewards." + days);
        if (reward == null) {
            return;
        }
        String message = reward.getString("message", "");
        if (!message.isBlank()) {
            plugin.getMessageService().send(player, "streak.reward", java.util.Map.of(
                    "days", days,
                    "message", message));
        }
        for (String command : reward.getStringList("commands")) {
            if (command == null || command.isBlank()) {
                continue;
            }
            // Each placeholder is replaced by plain text substitution before dispatch.
            String expanded = command.replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%streak%", String.valueOf(days));
            // Commands run as the console, with one leading slash removed.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), expanded.startsWith("/") ? expanded.substring(1) : expanded);
        }
    }

    /**
     * The calendar date is taken in the configured zone, so day boundaries follow
     * streaks.timezone.
     */
    private LocalDate today() {
        return Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate();
    }

    private ZoneId configuredZone() {
        String configured = plugin.getConfig().getString("streaks.timezone", "system");
        // A missing or blank value, or "system" in any case, uses the server's default zone.
        if (configured == null || configured.isBlank() || configured.equalsIgnoreCase("system")) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(configured);
        } catch (Exception exception) {
            plugin.getLogger().warning("Invalid streak timezone '" + configured + "'. Using server timezone.");
            return ZoneId.systemDefault();
        }
    }

    /**
     * Returns null for blank or malformed text, which callers treat as having no earlier date.
     */
    private LocalDate parseDate(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException exception) {
            return null;
        }
    }

    /**
     * Snapshot of a player's streak plus the thresholds needed to show progress.
     */
    public record StreakInfo(
            int current,
            int best,
            long daySeconds,
            long dayActivity,
            long minimumSeconds,
            String mode
    ) {
        /**
         * Reflects playtime only, capped at 100, and 100 when no minimum is set: 900 of 1800
         * seconds gives 50.
         */
        public int progressPercent() {
            if (minimumSeconds <= 0L) {
                return 100;
            }
            return (int) Math.min(100L, Math.round(daySeconds * 100.0 / minimumSeconds));
        }
    }
}
