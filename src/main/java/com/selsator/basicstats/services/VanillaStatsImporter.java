/*
 * Copies vanilla Minecraft statistics into the plugin's data store counters, either as a dry-run
 * report or as a real import. Both paths gather target ids, read each player's vanilla values into
 * a Plan, skip players already marked as imported, and skip any counter that already holds a
 * nonzero value. The real import takes a backup first and changes only empty counters. It then
 * marks, uncaches and snapshots each processed player, and saves the store once at the end. Damage
 * values are multiplied by ten, and every sum stops at Long.MAX_VALUE instead of overflowing.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;

public final class VanillaStatsImporter {
    private final Main plugin;

    public VanillaStatsImporter(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Dry run that applies the same skip rules as importNow but writes nothing; the report fills
     * candidates and leaves processedPlayers at 0.
     */
    public ImportReport preview(UUID target) {
        return report(targetIds(target));
    }

    public ImportReport importNow(UUID target) {
        // All vanilla values are read before the backup and before any counter is touched.
        List<Plan> plans = plans(targetIds(target));
        plugin.getBackupService().backupNow(true);
        DataStore dataStore = plugin.getDataStore();
        int processed = 0;
        int protectedCounters = 0;
        long blocksBroken = 0L;
        long itemsCrafted = 0L;
        long damageDealt = 0L;
        long damageTaken = 0L;
        long now = System.currentTimeMillis();
        for (Plan plan : plans) {
            // Players with no positive vanilla value are not marked, so a later run still
            // considers them.
            if (plan.alreadyImported() || !plan.hasVanillaData()) continue;
            for (Map.Entry<String, Long> entry : plan.values().asCounters().entrySet()) {
                long value = entry.getValue();
                // Zero values are skipped without counting as protected.
                if (value <= 0L) continue;
                // Counters that already hold a value are never overwritten by vanilla data
                if (dataStore.getCounter(plan.uuid(), entry.getKey()) != 0L) {
                    protectedCounters++;
                    continue;
                }
                // The counter was just read as 0, so this increment leaves it equal to the vanilla
                // value.
                dataStore.incrementCounter(plan.uuid(), entry.getKey(), value);
                switch (entry.getKey()) {
                    case "blocks-broken" -> blocksBroken += value;
                    case "items-crafted" -> itemsCrafted += value;
                    case "damage-dealt" -> damageDealt += value;
                    case "damage-taken" -> damageTaken += value;
                    default -> {
                    }
                }
            }
            // A player is marked and counted as processed even when every counter was protected
            // and nothing was written.
            dataStore.markVanillaStatsImport(plan.uuid(), now);
            processed++;
            plugin.invalidatePlayerCache(plan.uuid());
            plugin.invalidateLeaderboardCache();
            OfflinePlayer offline = Bukkit.getOfflinePlayer(plan.uuid());
            plugin.getStatsService().saveSnapshot(offline);
        }
        // One save covers all players; candidates is reported as 0 on this path.
        dataStore.save();
        return new ImportReport(plans.size(), 0, processed, countAlreadyImported(plans), protectedCounters,
                blocksBroken, itemsCrafted, damageDealt, damageTaken);
    }

    /**
     * Builds preview totals; a player with no vanilla data adds nothing beyond the scanned count.
     */
    private ImportReport report(Set<UUID> ids) {
        List<Plan> plans = plans(ids);
        long blocksBroken = 0L;
        long itemsCrafted = 0L;
        long damageDealt = 0L;
        long damageTaken = 0L;
        int candidates = 0;
        int protectedCounters = 0;
        for (Plan plan : plans) {
            if (plan.alreadyImported()) continue;
            if (plan.hasVanillaData()) candidates++;
            for (Map.Entry<String, Long> entry : plan.values().asCounters().entrySet()) {
                if (entry.getValue() <= 0L) continue;
                if (plugin.getDataStore().getCounter(plan.uuid(), entry.getKey()) != 0L) {
                    protectedCounters++;
                    continue;
                }
                switch (entry.getKey()) {
                    case "blocks-broken" -> blocksBroken += entry.getValue();
                    case "items-crafted" -> itemsCrafted += entry.getValue();
                    case "damage-dealt" -> damageDealt += entry.getValue();
                    case "damage-taken" -> damageTaken += entry.getValue();
                    default -> {
                    }
                }
            }
        }
        return new ImportReport(plans.size(), candidates, 0, countAlreadyImported(plans), protectedCounters,
                blocksBroken, itemsCrafted, damageDealt, damageTaken);
    }

    /**
     * Reads vanilla values for every id, including already imported ones, so the scanned and
     * already-imported counts cover the full set.
     */
    private List<Plan> plans(Set<UUID> ids) {
        List<Plan> plans = new ArrayList<>();
        for (UUID uuid : ids) {
            VanillaValues values = read(Bukkit.getOfflinePlayer(uuid));
            plans.add(new Plan(uuid, values, plugin.getDataStore().hasVanillaStatsImport(uuid)));
        }
        return plans;
    }

    private int countAlreadyImported(List<Plan> plans) {
        return (int) plans.stream().filter(Plan::alreadyImported).count();
    }

    /**
     * A null target means every player the server can find: known store ids first, then online
     * players, then stats files on disk, with duplicates collapsed by the set.
     */
    private Set<UUID> targetIds(UUID target) {
        if (target != null) return Set.of(target);
        Set<UUID> ids = new LinkedHashSet<>(plugin.getDataStore().getKnownPlayerIds());
        Bukkit.getOnlinePlayers().forEach(player -> ids.add(player.getUniqueId()));
        // Also pick up players that only have vanilla stats files on disk
        for (World world : Bukkit.getWorlds()) {
            // Both folder layouts are checked in each world; a missing folder makes listFiles
            // return null.
            for (String directory : List.of("stats", "players/stats")) {
                File[] files = new File(world.getWorldFolder(), directory)
                        .listFiles((dir, name) -> name.endsWith(".json"));
                if (files == null) continue;
                for (File file : files) {
                    String name = file.getName();
                    try {
                        // Strips the ".json" suffix; a file name that is not a UUID throws
                        // IllegalArgumentException and is skipped.
                        ids.add(UUID.fromString(name.substring(0, name.length() - ".json".length())));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return ids;
    }

    private VanillaValues read(OfflinePlayer player) {
        // Mined blocks are summed over block materials only, while crafted items are summed over
        // every material.
        long blocks = sumMaterialStatistic(player, Statistic.MINE_BLOCK, true);
        long crafted = sumMaterialStatistic(player, Statistic.CRAFT_ITEM, false);
        long dealt = scaleDamage(statistic(player, Statistic.DAMAGE_DEALT));
        long taken = scaleDamage(statistic(player, Statistic.DAMAGE_TAKEN));
        return new VanillaValues(blocks, crafted, dealt, taken);
    }

    private long sumMaterialStatistic(OfflinePlayer player, Statistic statistic, boolean blocksOnly) {
        long total = 0L;
        // A material the statistic rejects throws, and the catch makes it add nothing.
        for (Material material : Material.values()) {
            if (blocksOnly && !material.isBlock()) continue;
            try {
                total = saturatingAdd(total, player.getStatistic(statistic, material));
            } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            }
        }
        return total;
    }

    private int statistic(OfflinePlayer player, Statistic statistic) {
        try {
            return player.getStatistic(statistic);
        } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
            return 0;
        }
    }

    /**
     * Non-positive input becomes 0; for example, 25 becomes 250, and any value above
     * Long.MAX_VALUE / 10 clamps to Long.MAX_VALUE.
     */
    private long scaleDamage(long value) {
        if (value <= 0L) return 0L;
        return value > Long.MAX_VALUE / 10L ? Long.MAX_VALUE : value * 10L;
    }

    /**
     * Ignores non-positive b and clamps on overflow; for example, a = Long.MAX_VALUE - 3 with b =
     * 5 yields Long.MAX_VALUE.
     */
    private long saturatingAdd(long a, long b) {
        if (b > 0L && a >= Long.MAX_VALUE - b) return Long.MAX_VALUE;
        return b <= 0L ? a : a + b;
    }

    /**
     * candidates is set only by preview and processedPlayers only by importNow; the other fields
     * are filled on both paths.
     */
    public record ImportReport(int scannedPlayers, int candidates, int processedPlayers, int alreadyImported,
                               int protectedCounters, long blocksBroken, long itemsCrafted,
                               long damageDealt, long damageTaken) {
    }

    /**
     * alreadyImported reflects the store's import mark at the time the plan was built.
     */
    private record Plan(UUID uuid, VanillaValues values, boolean alreadyImported) {
        private boolean hasVanillaData() {
            return values.positiveCounterCount() > 0;
        }
    }

    private record VanillaValues(long blocksBroken, long itemsCrafted, long damageDealt, long damageTaken) {
        /**
         * The keys must match the switch cases in importNow and report, or their values are still
         * written but left out of the totals.
         */
        private Map<String, Long> asCounters() {
            return Map.of(
                    "blocks-broken", blocksBroken,
                    "items-crafted", itemsCrafted,
                    "damage-dealt", damageDealt,
                    "damage-taken", damageTaken
            );
        }

        /**
         * A count above 0 is what makes a player a candidate and eligible for import.
         */
        private int positiveCounterCount() {
            int count = 0;
            for (long value : new long[]{blocksBroken, itemsCrafted, damageDealt, damageTaken}) {
                if (value > 0L) count++;
            }
            return count;
        }
    }
}
