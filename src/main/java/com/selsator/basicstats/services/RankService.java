/*
 * Turns a player's activity statistics into a rank, and announces rank changes and death
 * penalties. Each configured factor's value is log-normalized against its target and weighted,
 * then scaled to a maximum score of stage count times points per sublevel. In balanced-v2 the
 * score is then raised by a diversity bonus and capped by milestone gates, and the stored death
 * penalty is subtracted. The final score picks one of the fixed stages. reload() loads the config
 * the scoring reads, start() schedules a repeating check that compares each online player's stage
 * with the last one seen, and the death handler adds to the stored penalty, subject to a cooldown.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.dashboard.DashboardService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class RankService implements Listener {
    /**
     * Ordered from lowest to highest, so the list index is the division number and the last entry
     * is the maximum rank; several entries share one rankKey, so a rank spans several sublevels
     * (27 entries, default maximum score 2700).
     */
    private static final List<StageDefinition> STAGE_DEFINITIONS = List.of(
            new StageDefinition("stone", "cobblestone", Material.COBBLESTONE),
            new StageDefinition("stone", "stone", Material.STONE),
            new StageDefinition("coal", "coal-block", Material.COAL_BLOCK),
            new StageDefinition("coal", "coal", Material.COAL),
            new StageDefinition("copper", "copper-block", Material.COPPER_BLOCK),
            new StageDefinition("copper", "raw-copper", Material.RAW_COPPER),
            new StageDefinition("copper", "copper-ingot", Material.COPPER_INGOT),
            new StageDefinition("iron", "iron-block", Material.IRON_BLOCK),
            new StageDefinition("iron", "raw-iron", Material.RAW_IRON),
            new StageDefinition("iron", "iron-ingot", Material.IRON_INGOT),
            new StageDefinition("gold", "gold-block", Material.GOLD_BLOCK),
            new StageDefinition("gold", "raw-gold", Material.RAW_GOLD),
            new StageDefinition("gold", "gold-ingot", Material.GOLD_INGOT),
            new StageDefinition("redstone", "redstone-block", Material.REDSTONE_BLOCK),
            new StageDefinition("redstone", "redstone", Material.REDSTONE),
            new StageDefinition("lapis", "lapis-block", Material.LAPIS_BLOCK),
            new StageDefinition("lapis", "lapis", Material.LAPIS_LAZULI),
            new StageDefinition("quartz", "quartz-block", Material.QUARTZ_BLOCK),
            new StageDefinition("quartz", "quartz", Material.QUARTZ),
            new StageDefinition("emerald", "emerald-block", Material.EMERALD_BLOCK),
            new StageDefinition("emerald", "emerald", Material.EMERALD),
            new StageDefinition("diamond", "diamond-block", Material.DIAMOND_BLOCK),
            new StageDefinition("diamond", "diamond", Material.DIAMOND),
            new StageDefinition("ancient-debris", "ancient-debris", Material.ANCIENT_DEBRIS),
            new StageDefinition("ancient-debris", "netherite-scrap", Material.NETHERITE_SCRAP),
            new StageDefinition("netherite", "netherite-block", Material.NETHERITE_BLOCK),
            new StageDefinition("netherite", "netherite-ingot", Material.NETHERITE_INGOT)
    );
    /**
     * Weights and targets used when the config gives none; the last three are skipped under the
     * legacy algorithm, and the whole list is used as-is if every configured factor is dropped.
     */
    private static final List<FactorDefault> DEFAULT_FACTORS = List.of(
            new FactorDefault("playtime-hours", 10, 100d),
            new FactorDefault("blocks-broken", 15, 10000d),
            new FactorDefault("blocks-placed", 10, 5000d),
            new FactorDefault("items-crafted", 8, 2000d),
            new FactorDefault("player-kills", 10, 100d),
            new FactorDefault("mob-kills", 10, 500d),
            new FactorDefault("walked-km", 10, 100d),
            new FactorDefault("damage-dealt", 10, 10000d),
            new FactorDefault("damage-taken", 7, 5000d),
            new FactorDefault("jumps", 10, 10000d),
            new FactorDefault("goals-completed", 8, 10d),
            new FactorDefault("achievements-completed", 8, 10d),
            new FactorDefault("best-streak", 7, 30d)
    );

    private final Main plugin;
    private final DataStore dataStore;
    /**
     * Replaced as a whole by reload(), and never left empty by it because of the default fallback.
     */
    private List<Factor> factors = List.of();
    private String algorithm = "balanced-v2";
    private boolean diversityEnabled = true;
    private int diversityThresholdPercent = 15;
    private int diversityBonusPerFactorPercent = 2;
    private int diversityMaxBonusPercent = 20;
    private boolean milestoneGatesEnabled = true;
    private int milestoneEveryStages = 3;
    private int milestoneMinimumFactors = 3;
    private int pointsPerSublevel = 100;
    private int deathPenalty = 50;
    private long deathCooldownMillis = 300_000L;
    private boolean enabled = true;
    /**
     * A value of -1 means no repeating check is scheduled.
     */
    private int monitorTask = -1;
    /**
     * Also serves as the window inside which a second death event for the same player is ignored.
     */
    private static final long RANK_CACHE_MILLIS = 1000L;

    /**
     * Last stage seen per online player; the first value stored for a player is only a baseline
     * and sends no message.
     */
    private final Map<UUID, Integer> observedStages = new LinkedHashMap<>();
    /**
     * Holds the penalty charged by the latest death, or 0 when none was charged; entries are
     * removed 20 ticks after a charged death.
     */
    private final Map<UUID, Integer> lastDeathLoss = new LinkedHashMap<>();
    private final Map<UUID, CachedRank> rankCache = new LinkedHashMap<>();
    /**
     * Time of the last death handled past the duplicate check, per player.
     */
    private final Map<UUID, Long> processedDeaths = new LinkedHashMap<>();

    /**
     * The config is loaded before the listener is registered, so handlers never run with unloaded
     * settings; the repeating check still waits for start().
     */
    public RankService(Main plugin, DataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Calling stop() first keeps repeated start() calls from leaving two checks running; the check
     * first runs after 40 ticks and then every 40 ticks.
     */
    public void start() {
        stop();
        if (!enabled) return;
        monitorTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::checkRankChanges, 40L, 40L);
    }

    /**
     * Clearing observedStages means the first check after a restart only records baselines and
     * does not announce stage changes.
     */
    public void stop() {
        if (monitorTask != -1) {
            Bukkit.getScheduler().cancelTask(monitorTask);
            monitorTask = -1;
        }

        observedStages.clear();
        rankCache.clear();
        processedDeaths.clear();
    }

    /**
     * Values are clamped into range, e.g. every-stages 0 becomes 1 and minimum-factors 20 becomes
     * 13; a negative cooldown becomes 0, which turns the cooldown off, and any unknown algorithm
     * becomes balanced-v2.
     */
    public void reload() {
        enabled = plugin.getConfig().getBoolean("ranks.enabled", true);
        algorithm = plugin.getConfig().getString("ranks.algorithm", "balanced-v2").toLowerCase(Locale.ROOT);
        if (!algorithm.equals("legacy") && !algorithm.equals("balanced-v2")) {
            algorithm = "balanced-v2";
        }
        diversityEnabled = plugin.getConfig().getBoolean("ranks.diversity.enabled", true);
        diversityThresholdPercent = Math.max(0, Math.min(100, plugin.getConfig().getInt("ranks.diversity.factor-threshold-percent", 15)));
        diversityBonusPerFactorPercent = Math.max(0, Math.min(25, plugin.getConfig().getInt("ranks.diversity.bonus-per-factor-percent", 2)));
        diversityMaxBonusPercent = Math.max(0, Math.min(100, plugin.getConfig().getInt("ranks.diversity.max-bonus-percent", 20)));
        milestoneGatesEnabled = plugin.getConfig().getBoolean("ranks.milestone-gates.enabled", true);
        milestoneEveryStages = Math.max(1, Math.min(STAGE_DEFINITIONS.size(), plugin.getConfig().getInt("ranks.milestone-gates.every-stages", 3)));
        milestoneMinimumFactors = Math.max(0, Math.min(DEFAULT_FACTORS.size(), plugin.getConfig().getInt("ranks.milestone-gates.minimum-factors", 3)));
        pointsPerSublevel = Math.max(1, Math.min(10_000, plugin.getConfig().getInt("ranks.points-per-sublevel", 100)));
        deathPenalty = Math.max(0, Math.min(10_000, plugin.getConfig().getInt("ranks.death-penalty", 50)));
        long cooldownSeconds = Math.max(0L, plugin.getConfig().getLong("ranks.death-cooldown-seconds", 300L));
        deathCooldownMillis = cooldownSeconds * 1000L;

        ConfigurationSection configured = plugin.getConfig().getConfigurationSection("ranks.factors");
        List<Factor> loaded = new ArrayList<>();
        for (FactorDefault fallback : DEFAULT_FACTORS) {
            String path = fallback.key();
            if (algorithm.equals("legacy") && isReworkFactor(path)) {
                continue;
            }
            int weight = configured == null ? fallback.weight() : configured.getInt(path + ".weight", fallback.weight());
            double target = configured == null ? fallback.target() : configured.getDouble(path + ".target", fallback.target());
            // A factor with weight or target of 0 or less is dropped, which is how the config
            // removes a factor.
            if (weight > 0 && target > 0d) {
                loaded.add(new Factor(path, weight, target));
            }
        }

        // If every factor was dropped, all default factors return, the three rework factors
        // included even under legacy.
        factors = loaded.isEmpty()
                ? DEFAULT_FACTORS.stream().map(value -> new Factor(value.key(), value.weight(), value.target())).toList()
                : List.copyOf(loaded);
        // Cached ranks were computed with the old factors and limits.
        rankCache.clear();
    }

    private boolean isReworkFactor(String key) {
        return key.equals("goals-completed") || key.equals("achievements-completed") || key.equals("best-streak");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDeathPenalty() {
        return deathPenalty;
    }

    /**
     * Worked example with defaults: final score 1234 and penalty 50 give score 1184, division 11,
     * progress 84, 16 points to next and 84 percent. A score of 2700 gives 27, which is clamped to
     * division 26.
     */
    public RankInfo getRank(OfflinePlayer player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        CachedRank cached = rankCache.get(uuid);
        // Results less than a second old are reused, so the repeating check and message calls do
        // not recompute stats each time.
        if (cached != null && now - cached.timestamp() < RANK_CACHE_MILLIS) return cached.rank();
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        ScoreProfile scoreProfile = calculateScore(player, stats);
        long penalty = dataStore.getRankPenalty(player.getUniqueId());
        int maxScore = maxScore();
        // The penalty can exceed the earned score, so the result is clamped to 0..maxScore.
        int score = (int) Math.max(0L, Math.min(maxScore, scoreProfile.finalScore() - penalty));
        int division = Math.min(STAGE_DEFINITIONS.size() - 1, score / pointsPerSublevel);
        StageDefinition stage = STAGE_DEFINITIONS.get(division);
        boolean maxRank = division >= STAGE_DEFINITIONS.size() - 1;
        // At the last stage, progress is reported as a full sublevel, e.g. 100 even for a score of
        // 2650.
        int progress = maxRank ? pointsPerSublevel : score % pointsPerSublevel;
        int pointsToNext = maxRank ? 0 : pointsPerSublevel - progress;
        String rankName = stageName(stage);
        String nextRankName = maxRank ? rankName : stageName(STAGE_DEFINITIONS.get(division + 1));

        RankInfo result = new RankInfo(
                stage.rankKey(),
                rankName,
                nextRankName,
                score,
                maxScore,
                progress,
                pointsPerSublevel,
                pointsToNext,
                maxRank ? 100 : progress * 100 / pointsPerSublevel,
                Math.max(0L, penalty),
                scoreProfile.finalScore(),
                maxRank,
                division,
                stage.material(),
                scoreProfile.rawScore(),
                scoreProfile.coveragePercent(),
                scoreProfile.diversityBonusPercent(),
                scoreProfile.gateCapScore(),
                scoreProfile.factorsReached(),
                scoreProfile.requiredFactorsForGate()
        );
        rankCache.put(uuid, new CachedRank(now, result));
        return result;
    }

    public void invalidate(UUID uuid) {
        rankCache.remove(uuid);
    }

    /**
     * Returns each factor's normalized progress as a rounded whole percent from 0 to 100, in
     * factor order.
     */
    public Map<String, Integer> getFactorProgress(OfflinePlayer player) {
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Factor factor : factors) {
            result.put(factor.key(), (int) Math.round(normalized(factorValue(player, stats, factor.key()), factor.target()) * 100d));
        }
        return Collections.unmodifiableMap(result);
    }

    public List<FactorInfo> getFactorInfo(OfflinePlayer player) {
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        int maxScore = maxScore();
        int totalWeight = factors.stream().mapToInt(Factor::weight).sum();
        List<FactorInfo> result = new ArrayList<>();
        for (Factor factor : factors) {
            double value = factorValue(player, stats, factor.key());
            int progress = (int) Math.round(normalized(value, factor.target()) * 100d);
            // Share of the maximum score from this factor alone, before diversity bonus, gates and
            // penalty. E.g. blocks-broken fully reached with the default weights (total 123) gives
            // 15 * 2700 / 123 = 329.
            int contribution = totalWeight <= 0 ? 0 : (int) Math.round(normalized(value, factor.target()) * factor.weight() * maxScore / totalWeight);
            result.add(new FactorInfo(
                    factor.key(),
                    plugin.getMessageService().raw("rank.factors." + factor.key(), factor.key()),
                    factor.weight(),
                    factor.target(),
                    progress,
                    contribution
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Each stage covers a run of pointsPerSublevel scores, e.g. division 3 covers 300–399 with the
     * default of 100.
     */
    public List<RankStage> getRankStages() {
        List<RankStage> result = new ArrayList<>();
        for (int division = 0; division < STAGE_DEFINITIONS.size(); division++) {
            StageDefinition stage = STAGE_DEFINITIONS.get(division);
            int start = division * pointsPerSublevel;
            result.add(new RankStage(stage.rankKey(), stageName(stage), stage.id(), division, start, start + pointsPerSublevel - 1, stage.material()));
        }
        return List.copyOf(result);
    }

    /**
     * Returns 0 when no death entry exists.
     */
    public int getLastDeathLoss(UUID uuid) {
        return lastDeathLoss.getOrDefault(uuid, 0);
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Runs on the main thread from the scheduler; getRank's one-second cache means a check may see
     * a score up to a second old.
     */
    private void checkRankChanges() {
        if (!enabled) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            RankInfo rank = getRank(player);
            // put returns the earlier stage; null means this is the first observation, which only
            // stores a baseline.
            Integer previous = observedStages.put(player.getUniqueId(), rank.stageIndex());
            if (previous == null || previous == rank.stageIndex()) continue;
            // A higher stage index means promotion; an equal index was already skipped above.
            String key = rank.stageIndex() > previous ? "rank.promoted" : "rank.demoted";
            // Messages are sent when no preference service exists or the player allows rank
            // messages, while the dashboard is told about every change regardless of preferences.
            if (plugin.getNotificationPreferenceService() == null || plugin.getNotificationPreferenceService().isEnabled(player, "rank")) {
                plugin.getMessageService().send(player, key, Map.of(
                        "rank", rank.rankName(),
                        "previous", getRankName(previous),
                        "score", rank.score(),
                        "points", rank.pointsToNext()
                ));
            }
            DashboardService dashboard = plugin.getDashboardService();
            if (dashboard != null) {
                dashboard.recordRankChange(plugin.getPlayerDisplayName(player), rank.rankName(), getRankName(previous), rank.stageIndex() > previous);
            }
        }
    }

    /**
     * The index is clamped to a valid division, and the name comes from the same stage list that
     * players see.
     */
    private String getRankName(int division) {
        int safe = Math.max(0, Math.min(STAGE_DEFINITIONS.size() - 1, division));
        return getRankStages().get(safe).name();
    }

    /**
     * Runs at MONITOR priority and skips cancelled events, so it only reacts to deaths that
     * actually happen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID uuid = player.getUniqueId();
        plugin.invalidatePlayerCache(uuid);
        // Reset first so that a death with no charge reports a loss of 0.
        lastDeathLoss.put(uuid, 0);
        DashboardService dashboard = plugin.getDashboardService();
        if (dashboard != null) {
            dashboard.recordDeath(plugin.getPlayerDisplayName(player), event.getDeathMessage());
        }

        // The dashboard has already recorded the death, so it is logged even when ranks or
        // penalties are off.
        if (!enabled || deathPenalty <= 0) return;
        long now = System.currentTimeMillis();
        // Ignore duplicate death events fired within a second
        Long processedAt = processedDeaths.get(uuid);
        // Uses the same one-second window as the rank cache.
        if (processedAt != null && now - processedAt < RANK_CACHE_MILLIS) return;
        processedDeaths.put(uuid, now);

        long lastPenalty = dataStore.getLastRankPenalty(uuid);
        // The cooldown uses the stored time of the last charge, where 0 means never charged. E.g.
        // with 300 seconds, a death 120 seconds after the last charge costs nothing.
        if (deathCooldownMillis > 0L && lastPenalty > 0L && now - lastPenalty < deathCooldownMillis) return;
        // The timestamp is stored before the penalty, so this death starts a new cooldown.
        dataStore.setLastRankPenalty(uuid, now);

        dataStore.addRankPenalty(uuid, deathPenalty);
        // Without this, the cached rank would hide the new penalty for up to a second.
        invalidate(uuid);
        lastDeathLoss.put(uuid, deathPenalty);
        // Deferred to the next tick, and skipped if the player left meanwhile.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            RankInfo rank = getRank(player);
            if (plugin.getNotificationPreferenceService() == null || plugin.getNotificationPreferenceService().isEnabled(player, "rank")) {
                plugin.getMessageService().send(player, "rank.death-penalty", Map.of(
                        "penalty", deathPenalty,
                        "rank", rank.rankName(),
                        "score", rank.score(),
                        "next", rank.nextRankName(),
                        "points", rank.pointsToNext()
                ));
            }
        });
        // After 20 ticks the entry is removed, and getLastDeathLoss falls back to 0.
        Bukkit.getScheduler().runTaskLater(plugin, () -> lastDeathLoss.remove(uuid), 20L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        DashboardService dashboard = plugin.getDashboardService();
        if (dashboard != null) {
            dashboard.recordPlayerJoin(plugin.getPlayerDisplayName(event.getPlayer()));
        }
        // The baseline stage is stored one tick after join, so the player's current stage is not
        // later announced as a promotion.
        Bukkit.getScheduler().runTask(plugin, () -> observedStages.put(event.getPlayer().getUniqueId(), getRank(event.getPlayer()).stageIndex()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // lastDeathLoss is left alone here; its scheduled removal still runs.
        observedStages.remove(event.getPlayer().getUniqueId());
        rankCache.remove(event.getPlayer().getUniqueId());
        processedDeaths.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Example with defaults: a weighted average of 0.5 gives raw 1350; 8 factors at or above 15
     * percent give a bonus of min(20, 16) = 16, so adjusted is 1566. If only 2 factors were
     * reached, the boundaries 300, 600 … 2400 all lie at or below 1566 and the lowest cap, 299,
     * wins.
     */
    private ScoreProfile calculateScore(OfflinePlayer player, StatsSnapshot stats) {
        double weighted = 0d;
        int totalWeight = 0;
        int factorsReached = 0;
        double threshold = diversityThresholdPercent / 100d;
        for (Factor factor : factors) {
            double progress = normalized(factorValue(player, stats, factor.key()), factor.target());
            weighted += progress * factor.weight();
            totalWeight += factor.weight();
            // With a threshold of 0, even a factor at zero progress counts as reached.
            if (progress >= threshold) {
                factorsReached++;
            }
        }
        // Without factors or weight, scoring yields all zeros and no gate cap below the maximum.
        if (totalWeight <= 0 || factors.isEmpty()) {
            return new ScoreProfile(0, 0, 0, 0, maxScore(), 0, 0);
        }

        // The weighted average of progress values in 0..1 is scaled to the full score range.
        int rawScore = (int) Math.round(weighted / totalWeight * maxScore());
        int coveragePercent = (int) Math.round(factorsReached * 100d / factors.size());
        int diversityBonus = algorithm.equals("balanced-v2") && diversityEnabled
                ? Math.min(diversityMaxBonusPercent, factorsReached * diversityBonusPerFactorPercent)
                : 0;
        // Clamped again because the bonus can push the score above the maximum.
        int adjustedScore = Math.min(maxScore(), (int) Math.round(rawScore * (100d + diversityBonus) / 100d));

        // Cap the score just below each milestone boundary while too few factors are reached
        int gateCapScore = maxScore();
        // Gates apply only to balanced-v2; legacy scores are never capped here.
        if (algorithm.equals("balanced-v2") && milestoneGatesEnabled && milestoneMinimumFactors > 0) {
            for (int boundary = milestoneEveryStages; boundary < STAGE_DEFINITIONS.size(); boundary += milestoneEveryStages) {
                int boundaryScore = boundary * pointsPerSublevel;
                if (adjustedScore >= boundaryScore && factorsReached < milestoneMinimumFactors) {
                    // Taking the minimum keeps the lowest crossed boundary, so too few factors
                    // hold the score below the first milestone it passes.
                    gateCapScore = Math.min(gateCapScore, Math.max(0, boundaryScore - 1));
                }
            }
        }
        int finalScore = Math.min(adjustedScore, gateCapScore);

        // requiredFactorsForGate is non-zero only when the cap actually lowered the score.
        return new ScoreProfile(
                rawScore,
                finalScore,
                coveragePercent,
                diversityBonus,
                gateCapScore,
                factorsReached,
                gateCapScore < adjustedScore ? milestoneMinimumFactors : 0
        );
    }


    /**
     * Dash and underscore spellings are accepted for the three computed factors; any other key
     * goes to the stats snapshot unchanged, not lowercased.
     */
    private double factorValue(OfflinePlayer player, StatsSnapshot stats, String key) {
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "goals-completed", "goals_completed" -> plugin.getGoalService().getGoals().stream()
                    .filter(goal -> goal.progress(stats) >= goal.target())
                    .count();
            // Counts the known achievements that appear in the player's stored completed set;
            // without an achievement service it counts 0.
            case "achievements-completed", "achievements_completed" -> plugin.getAchievementService() == null
                    ? 0d
                    : plugin.getAchievementService().getAchievements().stream()
                            .filter(achievement -> plugin.getDataStore().getCompletedAchievements(player.getUniqueId()).contains(achievement.id()))
                            .count();
            case "best-streak", "best_streak" -> plugin.getStreakService() == null
                    ? 0d
                    : plugin.getStreakService().getBest(player.getUniqueId());
            default -> stats.value(key);
        };
    }

    /**
     * E.g. 27 stages at 100 points each give 2700.
     */
    private int maxScore() {
        return STAGE_DEFINITIONS.size() * pointsPerSublevel;
    }

    // Logarithmic progress towards the target, capped at 1
    private double normalized(double value, double target) {
        // Progress grows fast at first: target 100 and value 9 give ln 10 / ln 101, about 0.50, so
        // 10 percent of the target yields half the progress; any value at or above the target
        // gives 1.
        if (value <= 0d || target <= 0d) {
            return 0d;
        }

        return Math.min(1d, Math.log1p(value) / Math.log1p(target));
    }

    private String stageName(StageDefinition stage) {
        // The text found under the rank key is passed as the second argument to the stage-id
        // lookup, with the raw rank key as the second argument of the rank lookup.
        String fallback = plugin.getMessageService().raw("rank.names." + stage.rankKey(), stage.rankKey());
        return plugin.getMessageService().raw("rank.stage-names." + stage.id(), fallback);
    }

    private record StageDefinition(String rankKey, String id, Material material) {
    }

    private record FactorDefault(String key, int weight, double target) {
    }

    private record Factor(String key, int weight, double target) {
    }

    private record CachedRank(long timestamp, RankInfo rank) {
    }

    private record ScoreProfile(
            int rawScore,
            int finalScore,
            int coveragePercent,
            int diversityBonusPercent,
            int gateCapScore,
            int factorsReached,
            int requiredFactorsForGate
    ) {
    }

    /**
     * Score is after penalty and clamping, while activityScore is the gated score before the
     * penalty; deathPenalty is the accumulated stored penalty, not the last charge.
     */
    public record RankInfo(
            String rankKey,
            String rankName,
            String nextRankName,
            int score,
            int maxScore,
            int progress,
            int pointsPerSublevel,
            int pointsToNext,
            int progressPercent,
            long deathPenalty,
            int activityScore,
            boolean maxRank,
            int stageIndex,
            Material material,
            int rawActivityScore,
            int factorCoveragePercent,
            int diversityBonusPercent,
            int gateCapScore,
            int factorsReached,
            int requiredFactorsForGate
    ) {
    }

    /**
     * Progress is a whole percent, and contribution is in score points, computed as in
     * getFactorInfo.
     */
    public record FactorInfo(String key, String label, int weight, double target, int progress, int contribution) {
    }

    /**
     * The sublevel field holds the stage id, and the score range runs from startScore to endScore
     * inclusive.
     */
    public record RankStage(String rankKey, String name, String sublevel, int index, int startScore, int endScore, Material material) {
    }
}
