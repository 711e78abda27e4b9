/*
 * Registers a PlaceholderAPI expansion with the identifier basicstats, and only when the
 * PlaceholderAPI plugin is enabled. The expansion resolves placeholder keys to strings. onRequest
 * lowercases the key and serves an online player's cached value from plugin.placeholders when one
 * is present. Otherwise it computes the value from the plugin's stats, rank, streak, team, goal,
 * achievement, season, period and session services. That computation happens only on the primary
 * thread; off it, a key with no cached value yields an empty string. Unknown keys return null, so
 * PlaceholderAPI leaves the placeholder as written.
 */
package com.selsator.basicstats.placeholders;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.api.TeamInfo;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.GoalService;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Optional PlaceholderAPI integration.
 */
public final class PlaceholderHook {
    private final Main plugin;

    public PlaceholderHook(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing, and logs nothing, when PlaceholderAPI is missing or disabled at the time of
     * the call. It must therefore run after PlaceholderAPI has been enabled.
     */
    public void register() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        new BasicStatsExpansion(plugin).register();
        plugin.getLogger().info("PlaceholderAPI expansion enabled.");
    }

    /**
     * The adapter PlaceholderAPI calls with a player and the part of the placeholder after the
     * basicstats_ prefix.
     */
    private static final class BasicStatsExpansion extends PlaceholderExpansion {
        private final Main plugin;

        private BasicStatsExpansion(Main plugin) {
            this.plugin = plugin;
        }

        @Override
        public String getIdentifier() {
            return "basicstats";
        }

        @Override
        public String getAuthor() {
            return "BasicStats Team";
        }

        @Override
        public String getVersion() {
            // Reports the version from this plugin's own description, not a separate expansion
            // version.
            return plugin.getDescription().getVersion();
        }

        @Override
        public boolean persist() {
            // Returning true keeps the expansion registered across PlaceholderAPI reloads.
            return true;
        }

        @Override
        public boolean canRegister() {
            // No extra dependency check is made; the PlaceholderAPI check in register() is the
            // only gate.
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            // Contexts with no player get an empty string rather than null, so the raw placeholder
            // is not left in the text.
            if (player == null) {
                return "";
            }
            // Keys match case-insensitively; Locale.ROOT avoids locale-specific lowercasing such
            // as the Turkish dotless i.
            String key = params.toLowerCase(Locale.ROOT);
            if (player instanceof Player online) {
                // The cache is consulted first even on the primary thread. A null result means a
                // miss and falls through to computation.
                String cached = plugin.placeholders(online).get(key);
                if (cached != null) return cached;
                if (!Bukkit.isPrimaryThread()) {
                    // Off the main thread only cached values are served.
                    return "";
                }
            } else if (!Bukkit.isPrimaryThread()) {
                // Offline players have no cache, so an off-thread request for them always gets an
                // empty string.
                return "";
            }
            // Both lookups run for every key, including keys such as online or uptime that use
            // neither.
            var stats = plugin.getStatsService().getStats(player);
            var rank = plugin.getRankService().getRank(player);
            // Counters go through String.valueOf, while decimal values such as walked_km go
            // through formatNumber.
            return switch (key) {
                case "player_kills" -> String.valueOf(stats.playerKills());
                case "deaths" -> String.valueOf(stats.deaths());
                case "mob_kills" -> String.valueOf(stats.mobKills());
                case "jumps" -> String.valueOf(stats.jumps());
                case "walked_km" -> plugin.getStatsService().formatNumber(stats.walkedKm());
                case "blocks_broken" -> String.valueOf(stats.blocksBroken());
                case "blocks_placed" -> String.valueOf(stats.blocksPlaced());
                case "items_crafted" -> String.valueOf(stats.itemsCrafted());
                case "damage_dealt" -> plugin.getStatsService().formatNumber(stats.damageDealt());
                case "damage_taken" -> plugin.getStatsService().formatNumber(stats.damageTaken());
                case "playtime_hours" -> plugin.getStatsService().formatNumber(stats.playtimeHours());
                // playtime_rank scans every leaderboard snapshot on each request; see
                // playtimeRank.
                case "playtime_rank" -> String.valueOf(playtimeRank(player));
                case "rank" -> rank.rankName();
                case "rank_next" -> rank.nextRankName();
                case "rank_max" -> String.valueOf(rank.maxScore());
                case "rank_score" -> String.valueOf(rank.score());
                case "rank_progress" -> String.valueOf(rank.progressPercent());
                case "rank_points_to_next" -> String.valueOf(rank.pointsToNext());
                case "rank_activity_score" -> String.valueOf(rank.activityScore());
                case "rank_raw_score" -> String.valueOf(rank.rawActivityScore());
                case "rank_factor_coverage" -> String.valueOf(rank.factorCoveragePercent());
                case "rank_diversity_bonus" -> String.valueOf(rank.diversityBonusPercent());
                case "rank_gate_cap" -> String.valueOf(rank.gateCapScore());
                case "rank_factors_reached" -> String.valueOf(rank.factorsReached());
                case "rank_death_penalty" -> String.valueOf(rank.deathPenalty());
                case "streak" -> String.valueOf(plugin.getStreakService().getCurrent(player.getUniqueId()));
                case "best_streak" -> String.valueOf(plugin.getStreakService().getBest(player.getUniqueId()));
                case "streak_progress" -> String.valueOf(plugin.getStreakService().getStreak(player.getUniqueId()).progressPercent());
                // A player without a team shows -, and the team counters below fall back to 0.
                case "team" -> plugin.getTeamService().getTeam(player).map(TeamInfo::name).orElse("-");
                case "team_members" -> String.valueOf(plugin.getTeamService().getTeamStats(player).map(t -> t.team().members().size()).orElse(0));
                case "team_playtime_hours" -> plugin.getTeamService().getTeamStats(player).map(t -> plugin.getStatsService().formatNumber(t.stats().playtimeHours())).orElse("0");
                case "team_player_kills" -> String.valueOf(plugin.getTeamService().getTeamStats(player).map(t -> t.stats().playerKills()).orElse(0));
                case "team_deaths" -> String.valueOf(plugin.getTeamService().getTeamStats(player).map(t -> t.stats().deaths()).orElse(0));
                case "team_rank_points" -> String.valueOf(plugin.getTeamService().getTeamRankScore(player).orElse(0L));
                // goals_completed is evaluated against the same live snapshot used for the other
                // stat keys.
                case "goals_completed" -> String.valueOf(completedGoals(stats));
                case "goals_total" -> String.valueOf(plugin.getGoalService().getGoals().size());
                case "achievements_completed" -> String.valueOf(plugin.getAchievementService().completedCount(player));
                case "achievements_total" -> String.valueOf(plugin.getAchievementService().getAchievements().size());
                // Season keys tolerate a missing season service: active is false, the name is -,
                // and points and days are 0.
                case "season_active" -> String.valueOf(plugin.getSeasonService() != null && plugin.getSeasonService().getStatus().active());
                // A blank season name is also shown as -.
                case "season_name" -> plugin.getSeasonService() == null ? "-" : plugin.getSeasonService().getStatus().name().isBlank() ? "-" : plugin.getSeasonService().getStatus().name();
                case "season_points" -> plugin.getSeasonService() == null ? "0" : plugin.getStatsService().formatNumber(plugin.getSeasonService().getSeasonPoints(player));
                // Remaining seconds are divided by 86400 and truncated to whole days, so 129600
                // seconds, which is 1.5 days, shows 1.
                case "season_days_remaining" -> plugin.getSeasonService() == null ? "0" : String.valueOf(plugin.getSeasonService().getRemainingSeconds() / 86400L);
                // Several keys share a branch: username and real_name use getPlayerUsername, while
                // name, player and display_name use getPlayerDisplayName.
                case "username", "real_name" -> plugin.getPlayerUsername(player);
                case "name", "player", "display_name" -> plugin.getPlayerDisplayName(player);
                // Offline players have no display mode and show none.
                case "display_mode" -> player instanceof Player online ? plugin.getDisplayManager().getMode(online) : "none";
                // Period keys map to hyphenated stat names under the period labels daily and
                // weekly; for example, daily_walked_km reads walked-km for daily.
                case "daily_deaths" -> periodValue(player, "daily", "deaths");
                case "daily_player_kills" -> periodValue(player, "daily", "player-kills");
                case "daily_mob_kills" -> periodValue(player, "daily", "mob-kills");
                case "daily_jumps" -> periodValue(player, "daily", "jumps");
                case "daily_walked_km" -> periodValue(player, "daily", "walked-km");
                case "daily_playtime_hours" -> periodValue(player, "daily", "playtime-hours");
                case "daily_blocks_broken" -> periodValue(player, "daily", "blocks-broken");
                case "daily_blocks_placed" -> periodValue(player, "daily", "blocks-placed");
                case "daily_items_crafted" -> periodValue(player, "daily", "items-crafted");
                case "daily_damage_dealt" -> periodValue(player, "daily", "damage-dealt");
                case "daily_damage_taken" -> periodValue(player, "daily", "damage-taken");
                case "weekly_deaths" -> periodValue(player, "weekly", "deaths");
                case "weekly_player_kills" -> periodValue(player, "weekly", "player-kills");
                case "weekly_mob_kills" -> periodValue(player, "weekly", "mob-kills");
                case "weekly_jumps" -> periodValue(player, "weekly", "jumps");
                case "weekly_walked_km" -> periodValue(player, "weekly", "walked-km");
                case "weekly_playtime_hours" -> periodValue(player, "weekly", "playtime-hours");
                case "weekly_blocks_broken" -> periodValue(player, "weekly", "blocks-broken");
                case "weekly_blocks_placed" -> periodValue(player, "weekly", "blocks-placed");
                case "weekly_items_crafted" -> periodValue(player, "weekly", "items-crafted");
                case "weekly_damage_dealt" -> periodValue(player, "weekly", "damage-dealt");
                case "weekly_damage_taken" -> periodValue(player, "weekly", "damage-taken");
                // Offline players show the fixed text 0m 00s instead of a session lookup.
                case "session" -> player.isOnline() ? plugin.getSessionService().getPretty(player.getUniqueId(), plugin.getStatsService()) : "0m 00s";
                // Uptime is the time in seconds since plugin.getStartTime(), formatted by
                // formatDuration.
                case "uptime" -> plugin.getStatsService().formatDuration(Duration.between(plugin.getStartTime(), Instant.now()).toSeconds());
                // Counts the players online on the whole server, whoever the requesting player is.
                case "online" -> String.valueOf(plugin.getServer().getOnlinePlayers().size());
                // Unknown keys return null, so PlaceholderAPI treats them as unhandled.
                default -> null;
            };
        }

        /**
         * Reads one named stat for a period label and formats it with formatNumber, as decimal
         * stats are.
         */
        private String periodValue(OfflinePlayer player, String period, String stat) {
            return plugin.getStatsService().formatNumber(plugin.getPeriodStatsService().get(player, period).value(stat));
        }

        /**
         * Counts goals whose percent for the snapshot is at least 100; a goal at 150 percent still
         * counts once.
         */
        private int completedGoals(StatsSnapshot stats) {
            int completed = 0;
            for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
                if (goal.percent(stats) >= 100) completed++;
            }
            return completed;
        }

        /**
         * Rank is one plus the number of other players on the leaderboard with strictly more
         * playtime, so ties share a rank. Example: hours 10, 8, 8, 5 give ranks 1, 2, 2, 4. Every
         * call scans all snapshots.
         */
        private int playtimeRank(OfflinePlayer player) {
            // The player's own hours come from the live stats service, while the others come from
            // leaderboard snapshots. The player's own snapshot is skipped by UUID so it cannot
            // outrank them.
            double value = plugin.getStatsService().getStats(player).playtimeHours();
            int rank = 1;
            for (DataStore.StoredSnapshot stored : plugin.getLeaderboardSnapshots().values()) {
                if (!stored.uuid().equals(player.getUniqueId()) && stored.stats().playtimeHours() > value) {
                    rank++;
                }
            }
            return rank;
        }
    }
}
