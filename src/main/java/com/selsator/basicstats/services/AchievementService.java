/*
 * Turns configured goals into achievements, measures each player's progress against them and
 * grants each one through the data store. reload parses achievements.list into immutable
 * Achievement records and falls back to five built-in ones when no valid entry is listed. start
 * schedules a repeating sync task that calls check for every online player. check computes
 * progress from stats, rank or streak values and asks the data store to record completion. unlock,
 * which sends messages, dispatches console commands and notifies the dashboard, runs only when
 * that call returns true. getProgress reports per-achievement progress for any player, with
 * completion taken from the data store rather than from the numbers.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.dashboard.DashboardService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public final class AchievementService implements Listener {

    private final Main plugin;

    /**
     * Replaced as a whole by reload and never changed in place, so callers of getAchievements hold
     * an immutable list.
     */
    private List<Achievement> achievements = List.of();
    private boolean enabled;
    private boolean notifyPlayer;
    /**
     * -1 means no repeating task is scheduled.
     */
    private int checkTask = -1;

    public AchievementService(Main plugin) {
        this.plugin = plugin;
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void reload() {
        enabled = plugin.getConfig().getBoolean("achievements.enabled", true);
        notifyPlayer = plugin.getConfig().getBoolean("achievements.notify-player", true);

        List<Achievement> loaded = new ArrayList<>();
        // Entries that are not maps are skipped silently.
        for (Object raw : plugin.getConfig().getList("achievements.list", List.of())) {
            if (!(raw instanceof Map<?, ?> map)) {
                continue;
            }

            // Lowercased, then every character outside a-z, 0-9, underscore and hyphen becomes a
            // hyphen; "Diamond Miner!" becomes "diamond-miner-".
            String id = string(map, "id", "achievement").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-");
            String stat = string(map, "stat", "playtime-hours").toLowerCase(Locale.ROOT);
            String label = string(map, "label", id);
            // The default text uses the raw target value, so target 1000 with stat blocks-broken
            // gives "Reach 1000 blocks-broken.".
            String description = string(
                    map,
                    "description",
                    "Reach " + value(map, "target", "1") + " " + stat + "."
            );
            // The target is at least 1: a non-numeric value becomes 1, and 0.5 also becomes 1.
            double target = positiveDouble(value(map, "target", 1));
            String icon = string(map, "icon", "NETHER_STAR").toUpperCase(Locale.ROOT);
            String rewardMessage = string(map, "reward-message", "");
            List<String> commands = stringList(map.get("commands"));

            loaded.add(new Achievement(id, stat, label, description, target, icon, rewardMessage, commands));
        }

        // Built-in achievements are used only when no entry parsed; configured and built-in ones
        // are never mixed.
        achievements = loaded.isEmpty() ? defaultAchievements() : List.copyOf(loaded);
    }

    public void start() {
        // Cancelling first means calling start again, for example after reload, never leaves two
        // repeating tasks.
        stop();
        if (!enabled) {
            return;
        }

        // Seconds become ticks at 20 per second with a floor of 20 ticks; 5 gives 100 ticks, and 0
        // or a negative value gives 20.
        long interval = Math.max(20L, plugin.getConfig().getLong("achievements.check-interval-seconds", 5L) * 20L);
        checkTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::checkOnlinePlayers, 40L, interval);

        // Each online player also gets one check on the next tick, ahead of the first repeating
        // run after 40 ticks.
        for (Player player : Bukkit.getOnlinePlayers()) {
            Bukkit.getScheduler().runTask(plugin, () -> check(player));
        }
    }

    public void stop() {
        if (checkTask != -1) {
            Bukkit.getScheduler().cancelTask(checkTask);
            checkTask = -1;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    public List<AchievementProgress> getProgress(OfflinePlayer player) {
        return getProgress(player, plugin.getStatsService().getStats(player));
    }

    /**
     * The completed flag comes from the data store, so it can be false at 100 percent until the
     * next check records the completion.
     */
    public List<AchievementProgress> getProgress(OfflinePlayer player, StatsSnapshot stats) {
        List<AchievementProgress> result = new ArrayList<>();
        for (Achievement achievement : achievements) {
            double progress = progress(player, stats, achievement);
            result.add(new AchievementProgress(
                    achievement,
                    progress,
                    percent(progress, achievement.target()),
                    plugin.getDataStore().getCompletedAchievements(player.getUniqueId()).contains(achievement.id())
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Counts recorded completions through getProgress, which also computes every progress value.
     */
    public int completedCount(OfflinePlayer player) {
        int completed = 0;
        for (AchievementProgress progress : getProgress(player)) {
            if (progress.completed()) {
                completed++;
            }
        }
        return completed;
    }

    private void checkOnlinePlayers() {
        if (!enabled) {
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            check(player);
        }
    }

    private void check(Player player) {
        // A queued check can run after the player has left, so offline players are skipped.
        if (!enabled || !player.isOnline()) {
            return;
        }

        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        for (Achievement achievement : achievements) {
            // Progress equal to the target counts as reached.
            if (progress(player, stats, achievement) < achievement.target()) {
                continue;
            }
            // unlock runs only when the data store's completeAchievement returns true for this
            // player and id.
            if (plugin.getDataStore().completeAchievement(player.getUniqueId(), achievement.id())) {
                unlock(player, achievement);
            }
        }
    }

    private void unlock(Player player, Achievement achievement) {
        if (notifyPlayer) {
            // A missing preference service means the notification is sent.
            if (plugin.getNotificationPreferenceService() == null
                    || plugin.getNotificationPreferenceService().isEnabled(player, "achievement")) {
                plugin.getMessageService().send(player, "achievements.unlocked", Map.of(
                        "label", achievement.label(),
                        "description", achievement.description()
                ));
            }
        }

        if (!achievement.rewardMessage().isBlank()) {
            // The %...% placeholders are replaced first, and the result then goes through render
            // with named values; %achievement% receives the id while render receives the label.
            String reward = achievement.rewardMessage()
                    .replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%achievement%", achievement.id())
                    .replace("%target%", String.valueOf(achievement.target()));
            plugin.getMessageService().send(player, plugin.getMessageService().render(reward, Map.<String, Object>of(
                    "player", player.getName(),
                    "achievement", achievement.label(),
                    "target", achievement.target()
            )));
        }

        for (String rawCommand : achievement.commands()) {
            if (rawCommand == null || rawCommand.isBlank()) {
                continue;
            }

            String command = rawCommand
                    .replace("%player%", player.getName())
                    .replace("%uuid%", player.getUniqueId().toString())
                    .replace("%achievement%", achievement.id())
                    .replace("%target%", String.valueOf(achievement.target()));
            // Runs as the console after the same placeholder replacement, with one leading slash
            // removed.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
        }

        // The dashboard service may be absent, in which case the unlock is not recorded there.
        DashboardService dashboard = plugin.getDashboardService();
        if (dashboard != null) {
            dashboard.recordAchievement(plugin.getPlayerDisplayName(player), achievement.label(), achievement.description());
        }
    }

    /**
     * A few stat names read from the rank or streak services; any other name is looked up in the
     * stats snapshot.
     */
    private double progress(OfflinePlayer player, StatsSnapshot stats, Achievement achievement) {
        return switch (achievement.stat()) {
            case "rank", "rank-points", "rank_score" -> plugin.getRankService().getRank(player).score();
            // The stage index is zero-based, so 1 is added; index 4 gives 5 and meets the built-in
            // ore-rank target of 5.
            case "rank-stage", "rank_stage" -> plugin.getRankService().getRank(player).stageIndex() + 1.0D;
            // Without a streak service the progress stays 0, so streak achievements cannot
            // complete.
            case "streak" -> plugin.getStreakService() == null
                    ? 0.0D
                    : plugin.getStreakService().getCurrent(player.getUniqueId());
            case "best-streak", "best_streak" -> plugin.getStreakService() == null
                    ? 0.0D
                    : plugin.getStreakService().getBest(player.getUniqueId());
            default -> stats.value(achievement.stat());
        };
    }

    private static int percent(double progress, double target) {
        // Rounds the ratio to a whole percent and caps it at 100, dividing by at least 1; 250 of
        // 1000 gives 25 and 1500 of 1000 gives 100.
        return (int) Math.min(100L, Math.round((progress / Math.max(1.0D, target)) * 100.0D));
    }

    /**
     * Built-in set used when the config lists nothing valid; none has a reward message or
     * commands.
     */
    private List<Achievement> defaultAchievements() {
        return List.of(
                new Achievement("first-steps", "playtime-hours", "First Steps", "Play for one hour.", 1, "GRASS_BLOCK", "", List.of()),
                new Achievement("block-breaker", "blocks-broken", "Block Breaker", "Break 1,000 blocks.", 1000, "IRON_PICKAXE", "", List.of()),
                new Achievement("hunter", "mob-kills", "Hunter", "Defeat 100 mobs.", 100, "IRON_SWORD", "", List.of()),
                new Achievement("ore-rank", "rank-stage", "Ore Climber", "Reach the fifth rank stage.", 5, "DIAMOND", "", List.of()),
                new Achievement("streak-starter", "streak", "Streak Starter", "Reach a 3-day streak.", 3, "CLOCK", "", List.of())
        );
    }

    private static String string(Map<?, ?> map, String key, String fallback) {
        // Non-string values are turned into text, so the number 5 becomes "5".
        return String.valueOf(value(map, key, fallback));
    }

    private static Object value(Map<?, ?> map, String key, Object fallback) {
        Object value = map.get(key);
        return value == null ? fallback : value;
    }

    private static double positiveDouble(Object raw) {
        try {
            return Math.max(1.0D, Double.parseDouble(String.valueOf(raw)));
        } catch (NumberFormatException ignored) {
            return 1.0D;
        }
    }

    private static List<String> stringList(Object raw) {
        // Anything that is not a list yields no commands; null and blank entries are dropped and
        // the rest are turned into text.
        if (!(raw instanceof List<?> values)) {
            return List.of();
        }

        List<String> result = new ArrayList<>();
        for (Object value : values) {
            if (value != null && !String.valueOf(value).isBlank()) {
                result.add(String.valueOf(value));
            }
        }
        return Collections.unmodifiableList(result);
    }

    public record Achievement(
            String id,
            String stat,
            String label,
            String description,
            double target,
            String icon,
            String rewardMessage,
            List<String> commands
    ) {
        /**
         * Applies defaults to values built outside reload too: a blank id becomes "achievement", a
         * blank label takes the id, the target is floored at 1 and commands become an immutable
         * copy.
         */
        public Achievement {
            id = id == null || id.isBlank() ? "achievement" : id;
            stat = stat == null || stat.isBlank() ? "playtime-hours" : stat;
            label = label == null || label.isBlank() ? id : label;
            description = description == null ? "" : description;
            target = Math.max(1.0D, target);
            icon = icon == null || icon.isBlank() ? "NETHER_STAR" : icon;
            rewardMessage = rewardMessage == null ? "" : rewardMessage;
            commands = commands == null ? List.of() : List.copyOf(commands);
        }
    }

    /**
     * percent is the capped 0..100 value from percent(), and completed reflects the data store,
     * not progress against the target.
     */
    public record AchievementProgress(
            Achievement achievement,
            double progress,
            int percent,
            boolean completed
    ) {
    }
}
