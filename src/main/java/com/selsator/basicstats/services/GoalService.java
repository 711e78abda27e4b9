/*
 * Builds the goal list from the "goals" config list on each call, falling back to three built-in
 * goals when no entry is a map. Each map supplies id, stat, label and target, each with a default
 * when missing, and default English labels of built-in IDs are swapped for translated message
 * text. reload() picks up the plugin's current config object. A Goal reads its progress from a
 * stats snapshot and turns it into a percent capped at 100.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public final class GoalService {
    private final Main plugin;
    private FileConfiguration config;

    public GoalService(Main plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public List<Goal> getGoals() {
        List<Goal> goals = new ArrayList<>();
        for (Object raw : config.getList("goals", List.of())) {
            // Entries that are not maps are skipped; if none is left, the defaults below are used.
            if (!(raw instanceof Map<?, ?> map)) continue;
            String id = String.valueOf(value(map, "id", "goal"));
            String stat = String.valueOf(value(map, "stat", "deaths"));
            String label = localizedLabel(id, String.valueOf(value(map, "label", id)));
            double target;
            // A non-numeric target becomes 1, and any target below 1 is raised to 1, so "0" or
            // "-5" gives 1 and the percent division never uses zero.
            try { target = Double.parseDouble(String.valueOf(value(map, "target", "1"))); }
            catch (NumberFormatException exception) { target = 1D; }
            goals.add(new Goal(id, stat, label, Math.max(1D, target)));
        }
        // Configured goals come back as a new mutable list, the defaults as an immutable one.
        if (!goals.isEmpty()) return goals;
        return List.of(
                new Goal("blocks", "blocks-broken", plugin.getMessageService().raw("goals.defaults.blocks", "Break blocks"), 1000D),
                new Goal("playtime", "playtime-hours", plugin.getMessageService().raw("goals.defaults.playtime", "Gather playtime"), 10D),
                new Goal("kills", "mob-kills", plugin.getMessageService().raw("goals.defaults.kills", "Defeat mobs"), 100D)
        );
    }

    public void reload() {
        this.config = plugin.getConfig();
    }

    private static Object value(Map<?, ?> map, String key, Object fallback) {
        Object value = map.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Only a label equal to the English default of a built-in ID, ignoring case, is replaced by
     * its translation; custom labels are kept as written.
     */
    private String localizedLabel(String id, String configured) {
        String defaultLabel = switch (id) {
            case "blocks" -> "Break blocks";
            case "playtime" -> "Gather playtime";
            case "kills" -> "Defeat mobs";
            default -> null;
        };
        if (defaultLabel != null && configured.equalsIgnoreCase(defaultLabel)) {
            return plugin.getMessageService().raw("goals.defaults." + id, configured);
        }
        return configured;
    }

    public record Goal(String id, String stat, String label, double target) {
        public double progress(StatsSnapshot stats) {
            return stats.value(stat);
        }

        public int percent(StatsSnapshot stats) {
            // Rounding happens before the cap, so 1995 of 2000 (99.75) already counts as 100,
            // which is the value callers test for completion.
            return (int) Math.min(100L, Math.round((progress(stats) / target) * 100D));
        }
    }
}
