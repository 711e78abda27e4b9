/*
 * Announces goal completions by polling online players' stats on a repeating sync task and
 * comparing each goal's percent with a per-player set of goals already reached. Seeding that set
 * on join, start and reload puts goals that are already complete into it silently, so only a move
 * from below 100 to 100 percent sends a message (if the player's preference allows) and a
 * dashboard record. knownGoalIds separately tracks configured goal IDs so goals added later are
 * recorded to the dashboard once. The listener is registered in the constructor, and polling
 * begins only with start().
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class GoalNotificationService implements Listener {
    private final Main plugin;
    private final Map<UUID, Set<String>> completedGoals = new HashMap<>();
    private final Set<String> knownGoalIds = new HashSet<>();
    /**
     * -1 means no repeating task is scheduled.
     */
    private int task = -1;

    public GoalNotificationService(Main plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        // Stopping first keeps repeated start calls from leaving two tasks; stop also clears
        // completedGoals, which the seeding below refills.
        stop();
        for (Player player : Bukkit.getOnlinePlayers()) seed(player);
        // On the first start known IDs are filled silently; on later starts only goals added since
        // then are reported.
        if (knownGoalIds.isEmpty()) {
            for (GoalService.Goal goal : plugin.getGoalService().getGoals()) knownGoalIds.add(goal.id());
        } else {
            checkForNewGoals();
        }
        // First check after 40 ticks, then every configured seconds times 20 ticks, at least 20:
        // the default 5 gives 100 ticks, 0 gives 20.
        task = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::checkOnlinePlayers, 40L, Math.max(20L, plugin.getConfig().getLong("goals.check-interval-seconds", 5L) * 20L));
    }

    public void stop() {
        if (task != -1) Bukkit.getScheduler().cancelTask(task);
        task = -1;
        // knownGoalIds is kept, so a stop and start does not report every goal as new.
        completedGoals.clear();
    }

    /**
     * Reseeding marks goals that already count as complete after a config reload, so they are not
     * announced.
     */
    public void reload() {
        for (Player player : Bukkit.getOnlinePlayers()) seed(player);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        seed(event.getPlayer());
    }

    private void checkOnlinePlayers() {
        checkForNewGoals();
        for (Player player : Bukkit.getOnlinePlayers()) check(player);
    }

    private void checkForNewGoals() {
        for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
            // Set.add is true only for an ID not seen before, so each new goal is recorded once.
            if (knownGoalIds.add(goal.id()) && plugin.getDashboardService() != null) {
                plugin.getDashboardService().recordGoal("New goal", goal.label(), "");
            }
        }
    }

    private void check(Player player) {
        // computeIfAbsent covers players who were never seeded, though their already reached goals
        // would then be announced.
        Set<String> known = completedGoals.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>());
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
            boolean reached = goal.percent(stats) >= 100;
            if (!reached) {
                // Dropping a goal that fell below 100 lets it be announced again once it is
                // reached anew.
                known.remove(goal.id());
                continue;
            }
            if (known.add(goal.id())) {
                // Without a preference service every player is notified.
                if (plugin.getNotificationPreferenceService() == null || plugin.getNotificationPreferenceService().isEnabled(player, "goal")) {
                    plugin.getMessageService().send(player, "notifications.goal-completed", Map.of("goal", goal.label()));
                }
                if (plugin.getDashboardService() != null) {
                    plugin.getDashboardService().recordGoal("Goal completed", goal.label(), plugin.getPlainPlayerDisplayName(player));
                }
            }
        }
    }

    private void seed(Player player) {
        Set<String> reached = new HashSet<>();
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
            if (goal.percent(stats) >= 100) reached.add(goal.id());
        }
        completedGoals.put(player.getUniqueId(), reached);
    }
}
