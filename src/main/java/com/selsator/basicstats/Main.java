/*
 * Bootstraps a Bukkit statistics plugin. onEnable merges and validates the config, loads the data
 * store, builds and starts the services, display managers, menus and web services in a fixed
 * order, registers the commands, and schedules the autosave and backup tasks; onDisable cancels
 * those tasks, stops the services and saves. The class is also the hub that every service reaches
 * through its getters. It builds per-player placeholder maps and merged, sorted leaderboard
 * snapshots, each behind a short time-based cache. Those caches are cleared on reload, on disable
 * and when a player's name changes, and config validation clamps or resets bad values with a
 * logged warning.
 */
package com.selsator.basicstats;

import com.selsator.basicstats.api.BasicStatsApi;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.commands.BasicStatsCommand;
import com.selsator.basicstats.commands.LegacyCommand;
import com.selsator.basicstats.dashboard.DashboardService;
import com.selsator.basicstats.display.DeathsTablistManager;
import com.selsator.basicstats.display.DisplayManager;
import com.selsator.basicstats.display.NicknameRefreshListener;
import com.selsator.basicstats.display.TabManager;
import com.selsator.basicstats.gui.SetupMenu;
import com.selsator.basicstats.gui.StatsMenu;
import com.selsator.basicstats.libs.adventure.adventure.text.Component;
import com.selsator.basicstats.placeholders.PlaceholderHook;
import com.selsator.basicstats.publicapi.PublicExplorerPushService;
import com.selsator.basicstats.publicapi.PublicWebApiService;
import com.selsator.basicstats.services.AchievementService;
import com.selsator.basicstats.services.BackupService;
import com.selsator.basicstats.services.DashboardHistoryService;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.DeathLogService;
import com.selsator.basicstats.services.ExplorerPrivacyService;
import com.selsator.basicstats.services.GoalNotificationService;
import com.selsator.basicstats.services.GoalService;
import com.selsator.basicstats.services.MessageService;
import com.selsator.basicstats.services.NetworkService;
import com.selsator.basicstats.services.NotificationPreferenceService;
import com.selsator.basicstats.services.PeriodStatsService;
import com.selsator.basicstats.services.RankService;
import com.selsator.basicstats.services.SeasonService;
import com.selsator.basicstats.services.SessionService;
import com.selsator.basicstats.services.StatsService;
import com.selsator.basicstats.services.StreakService;
import com.selsator.basicstats.services.TeamService;
import com.selsator.basicstats.services.VanillaStatsImporter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every service, menu and command receives this instance in its constructor and reaches config,
 * caches and sibling services through the methods below.
 */
public final class Main extends JavaPlugin {
    /**
     * Set once in onEnable; the uptime placeholder measures from here, so uptime counts time since
     * this plugin enabled rather than since the process started.
     */
    private Instant startTime;
    private DataStore dataStore;
    private MessageService messageService;
    private GoalService goalService;
    private GoalNotificationService goalNotificationService;
    private AchievementService achievementService;
    private NotificationPreferenceService notificationPreferenceService;
    private SessionService sessionService;
    private StatsService statsService;
    private DeathLogService deathLogService;
    private PeriodStatsService periodStatsService;
    private RankService rankService;
    private DisplayManager displayManager;
    private TabManager tabManager;
    private DeathsTablistManager deathsTablistManager;
    private StatsMenu statsMenu;
    private SetupMenu setupMenu;
    private BasicStatsApi api;
    private BackupService backupService;
    private DashboardService dashboardService;
    private PublicWebApiService publicWebApiService;
    private PublicExplorerPushService publicExplorerPushService;
    private ExplorerPrivacyService explorerPrivacyService;
    private DashboardHistoryService dashboardHistoryService;
    private StreakService streakService;
    private TeamService teamService;
    private NetworkService networkService;
    private SeasonService seasonService;
    private VanillaStatsImporter vanillaStatsImporter;
    /**
     * -1 means no task is scheduled; onDisable and reloadPlugin cancel only when the id differs
     * from -1.
     */
    private int autosaveTask = -1;
    private int backupTask = -1;
    /**
     * Wall-clock milliseconds of the next scheduled backup; scheduleBackups sets it to 0 when
     * backups are disabled, and each scheduled run pushes it forward by one interval.
     */
    private long nextBackupAtMillis;
    private long backupIntervalMillis;
    /**
     * Each entry pairs a player's placeholder map with its build time. It is a concurrent map
     * because placeholders() reads it from any thread, while new entries are written only on the
     * primary thread.
     */
    private final Map<UUID, CachedPlaceholders> placeholderCache = new ConcurrentHashMap<>();
    /**
     * Merged snapshot map behind getLeaderboardSnapshots; null means it must be rebuilt on the
     * next read, and leaderboardCacheTimestamp holds the millisecond time of the last build.
     */
    private Map<UUID, DataStore.StoredSnapshot> leaderboardCache;
    private long leaderboardCacheTimestamp;
    /**
     * Sorted rankings keyed by lower-cased stat name, each stamped with its build time and reused
     * for under one second.
     */
    private final Map<String, CachedLeaderboard> rankedLeaderboardCache = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists; copyDefaults then merges any missing
        // default keys into the loaded config, so validateConfig and every service find each key
        // present, and saveConfig persists both the merged defaults and any corrections.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        validateConfig();
        saveConfig();
        startTime = Instant.now();
        dataStore = new DataStore(this);
        // Loaded before any service is built, because StatsService, RankService, SeasonService,
        // BackupService and DeathLogService all receive this data store in their constructors.
        dataStore.load();
        explorerPrivacyService = new ExplorerPrivacyService(this);
        explorerPrivacyService.start();
        vanillaStatsImporter = new VanillaStatsImporter(this);
        dashboardHistoryService = new DashboardHistoryService(this);
        dashboardHistoryService.load();
        messageService = new MessageService(this);
        goalService = new GoalService(this);
        notificationPreferenceService = new NotificationPreferenceService(this);
        achievementService = new AchievementService(this);
        sessionService = new SessionService(this);
        statsService = new StatsService(this, dataStore);
        goalNotificationService = new GoalNotificationService(this);
        rankService = new RankService(this, dataStore);
        rankService.start();
        streakService = new StreakService(this);
        streakService.start();
        teamService = new TeamService(this);
        networkService = new NetworkService(this);
        networkService.start();
        seasonService = new SeasonService(this, dataStore, statsService);
        seasonService.start();
        backupService = new BackupService(this, dataStore);
        // The death log capacity is read here and passed to the constructor; reloadPlugin pushes a
        // new value through setMaxEntries instead of rebuilding the service.
        deathLogService = new DeathLogService(this, dataStore, getConfig().getInt("deathlog.max-entries", 10));
        periodStatsService = new PeriodStatsService(dataStore, statsService);
        api = new BasicStatsApi(this);
        // Published through Bukkit's services manager so other plugins can look up BasicStatsApi
        // by class; onDisable unregisters the same instance.
        Bukkit.getServicesManager().register(BasicStatsApi.class, api, this, ServicePriority.Normal);
        deathsTablistManager = new DeathsTablistManager(this);
        deathsTablistManager.enable();
        tabManager = new TabManager(this);
        tabManager.start();
        Bukkit.getPluginManager().registerEvents(new NicknameRefreshListener(this), this);
        displayManager = new DisplayManager(this);
        displayManager.start();
        statsMenu = new StatsMenu(this);
        Bukkit.getPluginManager().registerEvents(statsMenu, this);
        setupMenu = new SetupMenu(this);
        Bukkit.getPluginManager().registerEvents(setupMenu, this);
        dashboardService = new DashboardService(this);
        dashboardService.start();
        publicWebApiService = new PublicWebApiService(this);
        publicWebApiService.start();
        publicExplorerPushService = new PublicExplorerPushService(this);
        publicExplorerPushService.start();
        achievementService.start();
        goalNotificationService.start();
        // A single BasicStatsCommand handles every subcommand; each top-level command below wraps
        // it in a LegacyCommand with a fixed subcommand name, so /stats maps onto the stats
        // subcommand of /basicstats.
        BasicStatsCommand command = new BasicStatsCommand(this);
        register("basicstats", command);
        register("stats", new LegacyCommand(command, "stats"));
        register("uptime", new LegacyCommand(command, "uptime"));
        register("session", new LegacyCommand(command, "session"));
        register("deathlog", new LegacyCommand(command, "deathlog"));
        register("sidebar", new LegacyCommand(command, "sidebar"));
        register("playtime", new LegacyCommand(command, "playtime"));
        register("firstjoin", new LegacyCommand(command, "firstjoin"));
        register("online", new LegacyCommand(command, "online"));
        register("topstats", new LegacyCommand(command, "topstats"));
        register("daily", new LegacyCommand(command, "daily"));
        register("weekly", new LegacyCommand(command, "weekly"));
        register("goals", new LegacyCommand(command, "goals"));
        // runTask defers the admin notification to a later server tick, after onEnable has
        // returned.
        Bukkit.getScheduler().runTask(this, setupMenu::notifyOnlineAdmins);
        // Saves the data store every 600 ticks, about 30 seconds at 20 ticks per second, with the
        // first save 600 ticks after enable; the task id is kept so onDisable can cancel it.
        autosaveTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, dataStore::save, 600L, 600L);
        scheduleBackups();
        // Registered after every service exists, because placeholder requests are answered by
        // placeholders(), which reads statsService, rankService and the other services.
        new PlaceholderHook(this).register();
        logCompatibilitySummary();
    }

    @Override
    public void onDisable() {
        // The repeating tasks are cancelled first, so no autosave or backup starts while services
        // are shutting down; the data store's final save comes last.
        if (autosaveTask != -1) {
            Bukkit.getScheduler().cancelTask(autosaveTask);
        }
        if (backupTask != -1) {
            Bukkit.getScheduler().cancelTask(backupTask);
        }
        // Each stop is guarded against null so shutdown still runs if enabling ended before a
        // field was assigned.
        if (displayManager != null) {
            displayManager.disable();
        }
        if (tabManager != null) {
            tabManager.stop();
        }
        if (deathsTablistManager != null) {
            deathsTablistManager.disable();
        }
        if (dashboardService != null) {
            dashboardService.stop();
        }
        if (publicWebApiService != null) {
            publicWebApiService.stop();
        }
        if (publicExplorerPushService != null) {
            publicExplorerPushService.stop();
        }
        if (explorerPrivacyService != null) {
            explorerPrivacyService.stop();
        }
        if (achievementService != null) {
            achievementService.stop();
        }
        if (goalNotificationService != null) {
            goalNotificationService.stop();
        }
        if (rankService != null) {
            rankService.stop();
        }
        if (streakService != null) {
            streakService.stop();
        }
        if (networkService != null) {
            networkService.stop();
        }
        if (seasonService != null) {
            seasonService.stop();
        }
        // History and player data are saved after every task and service above has been stopped.
        if (dashboardHistoryService != null) {
            dashboardHistoryService.save();
        }
        if (dataStore != null) {
            dataStore.save();
        }
        // Dropping the caches and the API registration leaves nothing from this instance reachable
        // through them after the plugin is disabled.
        placeholderCache.clear();
        leaderboardCache = null;
        rankedLeaderboardCache.clear();
        Bukkit.getServicesManager().unregister(BasicStatsApi.class, api);
    }

    /**
     * Applies the current config.yml without a server restart. The tab manager is stopped first
     * and replaced by a new instance at the end, instead of being reloaded in place. Services that
     * run background work go through stop, reload and start in that order, and the others only
     * reload. The autosave task is left running.
     */
    public void reloadPlugin() {
        if (tabManager != null) tabManager.stop();
        // Same merge, validate and save sequence as in onEnable, so reloaded values are already in
        // range when services read them.
        reloadConfig();
        getConfig().options().copyDefaults(true);
        validateConfig();
        saveConfig();
        messageService.reload();
        goalService.reload();
        statsService.reload();
        deathLogService.setMaxEntries(getConfig().getInt("deathlog.max-entries", 10));
        if (displayManager != null) displayManager.reload();
        // Disabling and enabling again rebuilds the deaths tab list from the new settings.
        if (deathsTablistManager != null) {
            deathsTablistManager.disable();
            deathsTablistManager.enable();
        }
        if (rankService != null) {
            rankService.stop();
            rankService.reload();
            rankService.start();
        }
        if (streakService != null) {
            streakService.stop();
            streakService.reload();
            streakService.start();
        }
        if (achievementService != null) {
            achievementService.stop();
            achievementService.reload();
            achievementService.start();
        }
        if (goalNotificationService != null) {
            goalNotificationService.stop();
            goalNotificationService.reload();
            goalNotificationService.start();
        }
        if (notificationPreferenceService != null) notificationPreferenceService.reload();
        if (teamService != null) teamService.reload();
        if (networkService != null) networkService.reload();
        if (seasonService != null) {
            seasonService.stop();
            seasonService.reload();
            seasonService.start();
        }
        if (dashboardService != null) dashboardService.reload();
        if (publicWebApiService != null) publicWebApiService.reload();
        if (publicExplorerPushService != null) publicExplorerPushService.reload();
        if (explorerPrivacyService != null) explorerPrivacyService.reload();
        // Cached placeholders and rankings contain formatted numbers, names and rank values, so
        // they are cleared here so that new settings show at once instead of after the 500 ms or 1
        // s cache lifetime.
        placeholderCache.clear();
        leaderboardCache = null;
        rankedLeaderboardCache.clear();
        tabManager = new TabManager(this);
        tabManager.start();
        // The old repeating backup task is cancelled before scheduling again, so two backup tasks
        // never run together; scheduleBackups also applies a changed interval or a disabled flag.
        if (backupTask != -1) Bukkit.getScheduler().cancelTask(backupTask);
        scheduleBackups();
    }

    /**
     * Builds the key-to-value map for one player's placeholders, for example "deaths" to "12".
     * Results are cached per player for 500 ms: a build at t=1000 ms is returned again at t=1300,
     * and a call at t=1600 rebuilds it if it runs on the main thread.
     */
    public Map<String, String> placeholders(Player player) {
        // A null player gets an empty immutable map rather than an exception.
        if (player == null) return Map.of();

        long now = System.currentTimeMillis();
        CachedPlaceholders cached = placeholderCache.get(player.getUniqueId());
        if (cached != null && now - cached.timestamp() < 500L) {
            return cached.values();
        }

        // Off the main thread only previously cached values are served
        if (!Bukkit.isPrimaryThread()) {
            // Stale cached values are still returned here, and an empty map is returned when
            // nothing has been built yet, because fresh values are computed only on the primary
            // thread.
            return cached == null ? Map.of() : cached.values();
        }

        // One snapshot feeds every stat key below, so all the values come from the same point in
        // time.
        StatsSnapshot stats = statsService.getStats(player);
        Map<String, String> values = new LinkedHashMap<>();

        // Player info
        values.put("name", getPlayerDisplayName(player));
        // name, player and display_name are aliases with the same value, while username is always
        // the account name without nickname or colors.
        values.put("player", getPlayerDisplayName(player));
        values.put("display_name", getPlayerDisplayName(player));
        values.put("username", getPlayerUsername(player));

        // Basic stats
        values.put("deaths", String.valueOf(stats.deaths()));
        values.put("player_kills", String.valueOf(stats.playerKills()));
        values.put("mob_kills", String.valueOf(stats.mobKills()));
        values.put("jumps", String.valueOf(stats.jumps()));
        // Decimal values go through formatNumber and follow the configured number style and
        // decimal places, whereas whole counts use plain String.valueOf.
        values.put("walked_km", statsService.formatNumber(stats.walkedKm()));
        values.put("playtime_hours", statsService.formatNumber(stats.playtimeHours()));

        // Advanced stats
        values.put("blocks_broken", String.valueOf(stats.blocksBroken()));
        values.put("blocks_placed", String.valueOf(stats.blocksPlaced()));
        values.put("items_crafted", String.valueOf(stats.itemsCrafted()));
        values.put("damage_dealt", statsService.formatNumber(stats.damageDealt()));
        values.put("damage_taken", statsService.formatNumber(stats.damageTaken()));

        // Rank
        RankService.RankInfo rank = rankService.getRank(player);
        // The rank keys all come from one RankInfo lookup, so score, progress and next rank stay
        // consistent.
        values.put("rank", rank.rankName());
        values.put("rank_score", String.valueOf(rank.score()));
        values.put("rank_progress", String.valueOf(rank.progressPercent()));
        values.put("rank_death_penalty", String.valueOf(rank.deathPenalty()));
        values.put("rank_next", rank.nextRankName());
        values.put("rank_points_to_next", String.valueOf(rank.pointsToNext()));
        values.put("rank_max", String.valueOf(rank.maxScore()));
        values.put("rank_activity_score", String.valueOf(rank.activityScore()));
        values.put("rank_raw_score", String.valueOf(rank.rawActivityScore()));
        values.put("rank_factor_coverage", String.valueOf(rank.factorCoveragePercent()));
        values.put("rank_diversity_bonus", String.valueOf(rank.diversityBonusPercent()));
        values.put("rank_gate_cap", String.valueOf(rank.gateCapScore()));
        values.put("rank_factors_reached", String.valueOf(rank.factorsReached()));

        // Season, streak and achievement keys are present only when their service exists; unlike
        // the team keys, they get no defaults.
        if (seasonService != null) {
            SeasonService.SeasonStatus season = seasonService.getStatus();
            values.put("season_active", String.valueOf(season.active()));
            values.put("season_name", season.name().isBlank() ? "-" : season.name());
            values.put("season_points", statsService.formatNumber(seasonService.getSeasonPoints(player)));
            // Whole days by integer division: 200,000 seconds remaining gives 2, and anything
            // under 86,400 seconds gives 0.
            values.put("season_days_remaining", String.valueOf(season.remainingSeconds() / 86400L));
        }

        if (streakService != null) {
            values.put("streak", String.valueOf(streakService.getCurrent(player.getUniqueId())));
            values.put("best_streak", String.valueOf(streakService.getBest(player.getUniqueId())));
            values.put("streak_progress", String.valueOf(streakService.getStreak(player.getUniqueId()).progressPercent()));
        }

        if (teamService != null) {
            // ifPresent leaves the team keys unset for players without a team; the putIfAbsent
            // block below fills them with "-" or "0".
            teamService.getTeamStats(player).ifPresent(team -> {
                values.put("team", team.team().name());
                values.put("team_members", String.valueOf(team.team().members().size()));
                values.put("team_playtime_hours", statsService.formatNumber(team.stats().playtimeHours()));
                values.put("team_player_kills", String.valueOf(team.stats().playerKills()));
                values.put("team_deaths", String.valueOf(team.stats().deaths()));
            });
        }
        // Always present: "0" when there is no team service or the player has no team score.
        values.put("team_rank_points", teamService == null ? "0" : teamService.getTeamRankScore(player).map(String::valueOf).orElse("0"));

        if (achievementService != null) {
            values.put("achievements_completed", String.valueOf(achievementService.completedCount(player)));
            values.put("achievements_total", String.valueOf(achievementService.getAchievements().size()));
        }

        // putIfAbsent keeps real team values from above and supplies defaults only for missing
        // keys, so a placeholder never comes back empty for a player without a team.
        values.putIfAbsent("team", "-");
        values.putIfAbsent("team_members", "0");
        values.putIfAbsent("team_playtime_hours", "0");
        values.putIfAbsent("team_player_kills", "0");
        values.putIfAbsent("team_deaths", "0");

        // Server info
        values.put("session", sessionService.getPretty(player.getUniqueId(), statsService));
        // Uptime is measured from startTime, the moment this plugin enabled, and is formatted with
        // the configured time style.
        values.put("uptime", statsService.formatDuration(Duration.between(startTime, Instant.now()).toSeconds()));
        values.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));

        // Map.copyOf makes the cached map immutable, so callers sharing it cannot change what
        // later callers receive; the copy does not keep the LinkedHashMap's insertion order.
        Map<String, String> result = Map.copyOf(values);
        placeholderCache.put(player.getUniqueId(), new CachedPlaceholders(now, result));
        return result;
    }

    /**
     * Called when a player's data changes, so the next placeholder build and the stats and rank
     * lookups recompute; leaderboards have their own caches and are reset by
     * invalidateLeaderboardCache.
     */
    public void invalidatePlayerCache(UUID uuid) {
        placeholderCache.remove(uuid);
        if (statsService != null) statsService.invalidate(uuid);
        if (rankService != null) rankService.invalidate(uuid);
    }

    /**
     * A null map together with a zero timestamp forces both the merged snapshots and every sorted
     * ranking to be rebuilt on the next read.
     */
    public void invalidateLeaderboardCache() {
        leaderboardCache = null;
        leaderboardCacheTimestamp = 0L;
        rankedLeaderboardCache.clear();
    }

    /**
     * When the server has no recorded name, this falls back to the first 8 characters of the UUID
     * string, which is its first hyphen-free group; a null player yields "Unknown".
     */
    public String getPlayerUsername(OfflinePlayer player) {
        if (player == null) return "Unknown";
        String name = player.getName();
        return name == null || name.isBlank() ? player.getUniqueId().toString().substring(0, 8) : name;
    }

    /**
     * Uses the online player's display name, which may include a nickname or color codes, only
     * when names.use-display-name is true (the default) and that name is not blank. Offline
     * players and the disabled setting get the username.
     */
    public String getPlayerDisplayName(OfflinePlayer player) {
        if (player == null) return "Unknown";

        String username = getPlayerUsername(player);
        if (!getConfig().getBoolean("names.use-display-name", true)) {
            return username;
        }

        Player online = Bukkit.getPlayer(player.getUniqueId());
        if (online != null && online.getDisplayName() != null && !online.getDisplayName().isBlank()) {
            return online.getDisplayName();
        }

        return username;
    }

    /**
     * Same name with Bukkit color codes removed, for output that cannot render them.
     */
    public String getPlainPlayerDisplayName(OfflinePlayer player) {
        return ChatColor.stripColor(getPlayerDisplayName(player));
    }

    /**
     * Player names appear in both placeholder values and leaderboard snapshots, so a name change
     * drops both caches before refreshing the player's tab entry and, when it is running,
     * rebuilding the dashboard snapshot.
     */
    public void refreshNameDependentDisplays(Player player) {
        if (player == null) return;
        invalidatePlayerCache(player.getUniqueId());
        invalidateLeaderboardCache();
        if (tabManager != null) tabManager.refreshPlayer(player);
        if (dashboardService != null && dashboardService.isEnabled()) dashboardService.refreshSnapshot();
    }

    /**
     * Message keys and their substitution values are rendered by MessageService into an Adventure
     * component.
     */
    public Component message(String key, Map<String, ?> values) { return messageService.component(key, values); }
    /**
     * These fields are assigned only in onEnable, so a getter called earlier returns null.
     */
    public DataStore getDataStore() { return dataStore; }
    public MessageService getMessageService() { return messageService; }
    public SessionService getSessionService() { return sessionService; }
    public StatsService getStatsService() { return statsService; }
    public DeathLogService getDeathLogService() { return deathLogService; }
    public PeriodStatsService getPeriodStatsService() { return periodStatsService; }
    public RankService getRankService() { return rankService; }
    public GoalService getGoalService() { return goalService; }
    public AchievementService getAchievementService() { return achievementService; }
    public NotificationPreferenceService getNotificationPreferenceService() { return notificationPreferenceService; }
    public DisplayManager getDisplayManager() { return displayManager; }
    public DeathsTablistManager getDeathsTablistManager() { return deathsTablistManager; }
    public Instant getStartTime() { return startTime; }
    public StatsMenu getStatsMenu() { return statsMenu; }
    public SetupMenu getSetupMenu() { return setupMenu; }
    public BackupService getBackupService() { return backupService; }
    public VanillaStatsImporter getVanillaStatsImporter() { return vanillaStatsImporter; }
    public DashboardService getDashboardService() { return dashboardService; }
    public PublicWebApiService getPublicWebApiService() { return publicWebApiService; }
    public PublicExplorerPushService getPublicExplorerPushService() { return publicExplorerPushService; }
    public ExplorerPrivacyService getExplorerPrivacyService() { return explorerPrivacyService; }
    public DashboardHistoryService getDashboardHistoryService() { return dashboardHistoryService; }
    public StreakService getStreakService() { return streakService; }
    public TeamService getTeamService() { return teamService; }
    public NetworkService getNetworkService() { return networkService; }
    public SeasonService getSeasonService() { return seasonService; }

    /**
     * Returns the stats that leaderboards may offer. The configured list is lower-cased, filtered
     * to the keys StatsSnapshot supports plus "rank", and de-duplicated. For example, ["Deaths",
     * "deaths", "foo"] becomes ["deaths", "rank"].
     */
    public List<String> getLeaderboardStats() {
        List<String> supported = new ArrayList<>(StatsSnapshot.supportedKeys());
        supported.add("rank");
        List<String> configured = new ArrayList<>(getConfig().getStringList("leaderboards.available-stats").stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .filter(supported::contains)
                .distinct()
                .toList());
        // An empty or entirely invalid configured list falls back to every supported key, with
        // "rank" last.
        if (configured.isEmpty()) return supported;
        // "rank" is always offered; it is appended at the end when the config leaves it out.
        if (!configured.contains("rank")) configured.add("rank");
        return configured;
    }

    /**
     * Merges stored snapshots, then network snapshots, then live stats of online players, so later
     * sources overwrite earlier ones for the same UUID. The result is cached for under one second:
     * a build at t=5000 ms is reused at t=5900 and rebuilt at t=6000.
     */
    public Map<UUID, DataStore.StoredSnapshot> getLeaderboardSnapshots() {
        long now = System.currentTimeMillis();
        if (leaderboardCache != null && now - leaderboardCacheTimestamp < 1000L) {
            return leaderboardCache;
        }

        Map<UUID, DataStore.StoredSnapshot> snapshots = new HashMap<>(dataStore.getSnapshots());
        // Network snapshots are used only while the network service reports a connection and has
        // data; otherwise only local data is used.
        if (networkService != null && networkService.isConnected() && !networkService.getSnapshots().isEmpty()) {
            snapshots.putAll(networkService.getSnapshots());
        }
        // Online players are overwritten with live stats and their current display name, so
        // entries for online players are not older than the last save.
        for (Player player : Bukkit.getOnlinePlayers()) {
            snapshots.put(player.getUniqueId(), new DataStore.StoredSnapshot(player.getUniqueId(), getPlayerDisplayName(player), statsService.getStats(player)));
        }
        // The cached map is an immutable copy, so callers cannot alter the shared cache.
        leaderboardCache = Map.copyOf(snapshots);
        leaderboardCacheTimestamp = now;
        return leaderboardCache;
    }

    /**
     * Same layering as getLeaderboardSnapshots, without a cache, plus any known player id that is
     * missing from both stored and network data. Those missing players get a snapshot built from
     * statsService for the offline player.
     */
    public Map<UUID, DataStore.StoredSnapshot> getExplorerSnapshots() {
        Map<UUID, DataStore.StoredSnapshot> snapshots = new HashMap<>(dataStore.getSnapshots());
        if (networkService != null && networkService.isConnected() && !networkService.getSnapshots().isEmpty()) {
            snapshots.putAll(networkService.getSnapshots());
        }
        for (UUID uuid : dataStore.getKnownPlayerIds()) {
            // Players already covered by stored or network data keep that snapshot; only players
            // missing from both are built here.
            if (snapshots.containsKey(uuid)) continue;
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            snapshots.put(uuid, new DataStore.StoredSnapshot(uuid, getPlayerDisplayName(player), statsService.getStats(player)));
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            snapshots.put(player.getUniqueId(), new DataStore.StoredSnapshot(player.getUniqueId(), getPlayerDisplayName(player), statsService.getStats(player)));
        }
        return Map.copyOf(snapshots);
    }

    /**
     * Returns all merged snapshots sorted from highest to lowest value of the given stat, and
     * caches each stat's ordering for under one second. The caller applies any size limit.
     */
    public List<DataStore.StoredSnapshot> getLeaderboardRanking(String stat) {
        // The key is lower-cased so "Deaths" and "deaths" share one cache entry and the same stat
        // lookup.
        String key = stat.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        CachedLeaderboard cached = rankedLeaderboardCache.get(key);
        if (cached != null && now - cached.timestamp() < 1000L) return cached.entries();

        List<DataStore.StoredSnapshot> entries = new ArrayList<>(getLeaderboardSnapshots().values());
        // comparingDouble followed by reversed() puts the highest value first, so a player with 40
        // kills is placed before one with 12.
        entries.sort(Comparator.comparingDouble((DataStore.StoredSnapshot entry) -> {
            if (key.equals("rank")) {
                // For "rank" the sort key is the local rank score, replaced by the network's score
                // for that UUID while connected; the local score is passed as the fallback for
                // players the network does not know.
                long fallback = getRankService().getRank(Bukkit.getOfflinePlayer(entry.uuid())).score();
                return networkService != null && networkService.isConnected()
                        ? networkService.getRankScore(entry.uuid(), fallback)
                        : fallback;
            }
            // Any other key reads the snapshot's own value for that stat.
            return entry.stats().value(key);
        }).reversed());
        // The immutable copy is both cached and returned, so repeated callers share one list
        // safely.
        List<DataStore.StoredSnapshot> result = List.copyOf(entries);
        rankedLeaderboardCache.put(key, new CachedLeaderboard(now, result));
        return result;
    }

    public int getLeaderboardSize() {
        // Clamps the configured size to 1 to 50: 0 gives 1, 80 gives 50, and a missing value gives
        // 10.
        return Math.max(1, Math.min(50, getConfig().getInt("leaderboards.size", 10)));
    }

    public int getLeaderboardGuiEntryCount() {
        // Clamps the number of entries shown in the GUI to 1 to 10, with 5 when unset.
        return Math.max(1, Math.min(10, getConfig().getInt("leaderboards.gui-entry-count", 5)));
    }

    public String getLeaderboardDefaultStat() {
        // An unknown or disabled stat falls back to the first entry of getLeaderboardStats, which
        // is never empty because "rank" is always included.
        String configured = getConfig().getString("leaderboards.default-stat", "playtime-hours").toLowerCase(Locale.ROOT);
        return getLeaderboardStats().contains(configured) ? configured : getLeaderboardStats().get(0);
    }

    public String getLeaderboardDefaultPeriod() {
        // Only lifetime, daily and weekly are recognised; any other value yields lifetime.
        String configured = getConfig().getString("leaderboards.default-period", "lifetime").toLowerCase(Locale.ROOT);
        return List.of("lifetime", "daily", "weekly").contains(configured) ? configured : "lifetime";
    }

    /**
     * When backups are disabled, the task id and both timing fields are zeroed out, so
     * getNextBackupAtMillis returns 0 and onDisable and reloadPlugin see no task to cancel.
     */
    private void scheduleBackups() {
        if (!getConfig().getBoolean("backups.enabled", true)) {
            backupTask = -1;
            backupIntervalMillis = 0L;
            nextBackupAtMillis = 0L;
            return;
        }

        // The interval is at least one minute; 30 minutes gives 1,800,000 ms for the next-backup
        // clock.
        long intervalMinutes = Math.max(1L, getConfig().getLong("backups.interval-minutes", 30L));
        backupIntervalMillis = intervalMinutes * 60L * 1000L;
        nextBackupAtMillis = System.currentTimeMillis() + backupIntervalMillis;
        // Minutes become ticks at 20 per second, so 30 minutes is 36,000 ticks; the first backup
        // runs one full interval after scheduling, which matches nextBackupAtMillis.
        long intervalTicks = Math.max(5L, intervalMinutes * 60L * 20L);
        backupTask = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this::runScheduledBackup, intervalTicks, intervalTicks);
    }

    private void runScheduledBackup() {
        // The next-backup time is set after the backup finishes, so a slow backup moves the
        // displayed time later by its own duration.
        backupService.backupNow();
        nextBackupAtMillis = System.currentTimeMillis() + backupIntervalMillis;
    }

    /**
     * Returns 0 when backups are disabled.
     */
    public long getNextBackupAtMillis() { return nextBackupAtMillis; }

    /**
     * Logs the plugin version, server name and Bukkit version, whether PlaceholderAPI is enabled,
     * and the dashboard address when the dashboard is running.
     */
    private void logCompatibilitySummary() {
        String placeholderState = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                ? "PlaceholderAPI detected (optional)"
                : "running without PlaceholderAPI (optional)";
        getLogger().info("BasicStats " + getDescription().getVersion() + " loaded on " + Bukkit.getName() + " | " + placeholderState);
        getLogger().info("Compatibility baseline: Bukkit API 1.17+ | detected API " + Bukkit.getBukkitVersion());
        if (dashboardService != null && dashboardService.isEnabled()) {
            getLogger().info("Standalone mode active: no external services or required dependencies. Optional dashboard is running at " + dashboardService.getBrowserAddress() + ".");
        } else {
            getLogger().info("Standalone mode active: no external services, extra ports or required dependencies.");
        }
        // feature() is the major Java version, for example 17 for 17.0.8; anything below 17 only
        // logs a warning and does not stop enabling.
        int javaVersion = Runtime.version().feature();
        if (javaVersion < 17) {
            getLogger().warning("BasicStats requires Java 17 or newer. Detected Java " + javaVersion + ".");
        }
    }

    /**
     * Checks config values in place, logs a warning for each correction, and returns true if
     * anything was rewritten. Numeric keys are clamped into ranges, choice keys outside their
     * allowed set are reset, and URL and address keys only warn. Callers save the config
     * afterwards to persist corrections.
     */
    private boolean validateConfig() {
        boolean changed = false;
        String language = getConfig().getString("language", "de");
        // The language comparison ignores case, so "EN" is accepted as written; any other code is
        // replaced with "de".
        if (!"de".equalsIgnoreCase(language) && !"en".equalsIgnoreCase(language)) {
            getLogger().warning("Invalid language '" + language + "'. Falling back to 'de'.");
            getConfig().set("language", "de");
            changed = true;
        }

        // Each call is ORed into changed, so every key is still checked after the first
        // correction.
        changed |= validateInt("format.decimal-places", 0, 6, 2);
        changed |= validateInt("display.update-interval-ticks", 20, 20000, 40);
        changed |= validateInt("tab.update-interval-ticks", 20, 20000, 100);
        changed |= validateInt("leaderboards.size", 1, 50, 10);
        changed |= validateInt("leaderboards.gui-entry-count", 1, 10, 5);
        changed |= validateInt("backups.keep", 1, 100, 10);
        changed |= validateLong("backups.interval-minutes", 1L, 10_080L, 30L);
        changed |= validateInt("ranks.points-per-sublevel", 1, 10000, 100);
        changed |= validateInt("ranks.death-penalty", 0, 10000, 50);
        changed |= validateLong("ranks.death-cooldown-seconds", 0L, 2_592_000L, 300L);
        changed |= validateChoice("ranks.algorithm", List.of("legacy", "balanced-v2"), "balanced-v2");
        changed |= validateInt("ranks.diversity.factor-threshold-percent", 0, 100, 15);
        changed |= validateInt("ranks.diversity.bonus-per-factor-percent", 0, 25, 2);
        changed |= validateInt("ranks.diversity.max-bonus-percent", 0, 100, 20);
        changed |= validateInt("ranks.milestone-gates.every-stages", 1, 26, 3);
        changed |= validateInt("ranks.milestone-gates.minimum-factors", 0, 20, 3);
        changed |= validateInt("dashboard.port", 1, 65535, 8765);
        changed |= validateLong("dashboard.refresh-seconds", 1L, 60L, 3L);
        changed |= validateLong("dashboard.history.interval-minutes", 1L, 60L, 5L);
        changed |= validateLong("dashboard.history.retention-days", 1L, 90L, 30L);
        changed |= validateChoice("dashboard.access-mode", List.of("unconfigured", "local", "hosted"), "unconfigured");
        changed |= validateInt("public-web-api.port", 1, 65535, 8081);
        changed |= validateInt("public-web-api.leaderboard-limit", 1, 50, 20);
        changed |= validateInt("public-web-api.event-limit", 1, 20, 20);
        changed |= validateInt("public-web-api.cache-seconds", 1, 300, 30);
        changed |= validateLong("explorer-push.interval-seconds", 900L, 86_400L, 900L);
        changed |= validateInt("explorer-push.leaderboard-limit", 1, 50, 20);
        changed |= validateInt("explorer-push.event-limit", 1, 20, 20);
        changed |= validateLong("privacy.explorer-name-consent.timeout-seconds", 10L, 3_600L, 60L);
        // A true default is always rewritten to false, so players who have not answered are never
        // treated as having consented.
        if (getConfig().getBoolean("privacy.explorer-name-consent.default", false)) {
            getLogger().warning("privacy.explorer-name-consent.default cannot grant implicit public consent. Using false.");
            getConfig().set("privacy.explorer-name-consent.default", false);
            changed = true;
        }
        // Uses the zero-tolerant validator, so an out-of-range value is clamped directly instead
        // of having 0 swapped for the fallback; -5 becomes 0 and 2000 becomes 1440.
        changed |= validateLongAllowZero("streaks.minimum-playtime-minutes", 0L, 1440L, 30L);
        changed |= validateLong("streaks.minimum-activity-events", 1L, 100_000L, 1L);
        changed |= validateLong("achievements.check-interval-seconds", 1L, 300L, 5L);
        changed |= validateInt("seasons.leaderboard-size", 1, 50, 10);
        changed |= validateInt("notifications.discord.long-streak-threshold", 1, 365, 7);
        changed |= validateInt("notifications.discord.cooldown-seconds", 0, 3_600, 10);
        changed |= validateInt("notifications.discord.deduplication-seconds", 0, 3_600, 30);
        changed |= validateInt("notifications.discord.batch-window-seconds", 0, 30, 3);
        changed |= validateInt("notifications.discord.batch-max-size", 1, 20, 8);
        changed |= validateLong("network.sync-interval-seconds", 10L, 3_600L, 30L);
        changed |= validateInt("network.mysql.port", 1, 65535, 3306);
        // A blank bind address is replaced with the loopback address 127.0.0.1.
        String bindAddress = getConfig().getString("dashboard.bind-address", "127.0.0.1");
        if (bindAddress == null || bindAddress.isBlank()) {
            getLogger().warning("Invalid config value 'dashboard.bind-address'. Using '127.0.0.1'.");
            getConfig().set("dashboard.bind-address", "127.0.0.1");
            changed = true;
        }
        String dashboardPublicUrl = getConfig().getString("dashboard.public-url", "");
        if (dashboardPublicUrl != null && !dashboardPublicUrl.isBlank()
                && !dashboardPublicUrl.matches("(?i)^https?://[^/?#\\s]+/?$")) {
            getLogger().warning("Invalid config value 'dashboard.public-url'. Use an http:// or https:// origin without a path, query or fragment.");
        }
        String publicApiBindHost = getConfig().getString("public-web-api.bind-host", "127.0.0.1");
        if (publicApiBindHost == null || publicApiBindHost.isBlank()) {
            getLogger().warning("Invalid config value 'public-web-api.bind-host'. Using '127.0.0.1'.");
            getConfig().set("public-web-api.bind-host", "127.0.0.1");
            changed = true;
        }
        String publicAddress = getConfig().getString("public-web-api.public-address", "");
        // The public address is checked only while the public API is enabled; a blank or invalid
        // value logs a warning but is not rewritten.
        if (getConfig().getBoolean("public-web-api.enabled", false)) {
            if (publicAddress == null || publicAddress.isBlank()) {
                getLogger().warning("Public Explorer API is enabled without 'public-web-api.public-address'. It will not be discoverable by the Explorer until a public host is configured.");
            } else if (!PublicWebApiService.isValidPublicAddress(publicAddress)) {
                getLogger().warning("Invalid config value 'public-web-api.public-address'. Use a host name or host:port without a scheme, path, query or whitespace.");
            }
        }
        String explorerEndpoint = getConfig().getString("explorer-push.endpoint", "https://publish.example/api/publish/v1/summary");
        // Endpoint and address problems are only logged while explorer push is enabled; neither
        // value is modified here.
        if (getConfig().getBoolean("explorer-push.enabled", false) && !PublicExplorerPushService.isValidEndpoint(explorerEndpoint)) {
            getLogger().warning("Invalid config value 'explorer-push.endpoint'. Use an HTTPS URL without query or fragment.");
        }
        String explorerAddress = getConfig().getString("explorer-push.public-address", "");
        if (getConfig().getBoolean("explorer-push.enabled", false)
                && (explorerAddress == null || explorerAddress.isBlank())) {
            getLogger().warning("Explorer push is enabled without 'explorer-push.public-address'. Run /basicstats explorer claim only after setting the public server address.");
        }
        // Each choice check compares the lower-cased value, so "Grouped" passes unchanged, while a
        // null or unknown value is replaced by the fallback.
        changed |= validateChoice("format.number-style", List.of("plain", "grouped", "compact"), "plain");
        changed |= validateChoice("format.time-style", List.of("compact", "clock", "words"), "compact");
        changed |= validateChoice("leaderboards.default-period", List.of("lifetime", "daily", "weekly"), "lifetime");
        changed |= validateChoice("display.default-mode", List.of("sidebar", "actionbar", "bossbar", "none"), "sidebar");
        changed |= validateChoice("streaks.mode", List.of("login", "playtime", "activity"), "playtime");
        // The season stat may be the special "season-points" or any supported snapshot key.
        List<String> seasonStats = new ArrayList<>();
        seasonStats.add("season-points");
        seasonStats.addAll(StatsSnapshot.supportedKeys());
        changed |= validateChoice("seasons.default-stat", seasonStats, "season-points");
        changed |= validateChoice("teams.provider", List.of("auto", "vanilla", "service", "none"), "auto");
        changed |= validateChoice("network.storage", List.of("mysql"), "mysql");
        return changed;
    }

    /**
     * Returns false when the value is already within min to max. Otherwise 0 is first swapped for
     * the fallback, and the result is clamped: for display.update-interval-ticks (20 to 20000,
     * fallback 40), 0 gives 40, 5 gives 20 and 99999 gives 20000.
     */
    private boolean validateInt(String path, int min, int max, int fallback) {
        int value = getConfig().getInt(path, fallback);
        if (value >= min && value <= max) return false;
        // When min is 0, zero is already in range and returns earlier, so this swap only applies
        // to keys whose minimum is above 0.
        int corrected = Math.max(min, Math.min(max, value == 0 ? fallback : value));
        getLogger().warning("Invalid config value '" + path + "=" + value + "'. Using " + corrected + ".");
        getConfig().set(path, corrected);
        return true;
    }

    /**
     * Same check and correction as validateInt for long values: for dashboard.refresh-seconds (1
     * to 60, fallback 3), 0 gives 3 and 120 gives 60.
     */
    private boolean validateLong(String path, long min, long max, long fallback) {
        long value = getConfig().getLong(path, fallback);
        if (value >= min && value <= max) return false;
        long corrected = Math.max(min, Math.min(max, value == 0L ? fallback : value));
        getLogger().warning("Invalid config value '" + path + "=" + value + "'. Using " + corrected + ".");
        getConfig().set(path, corrected);
        return true;
    }

    /**
     * Like validateLong but without the zero-to-fallback swap: an out-of-range value is clamped
     * straight to the nearest bound.
     */
    private boolean validateLongAllowZero(String path, long min, long max, long fallback) {
        long value = getConfig().getLong(path, fallback);
        if (value >= min && value <= max) return false;
        long corrected = Math.max(min, Math.min(max, value));
        getLogger().warning("Invalid config value '" + path + "=" + value + "'. Using " + corrected + ".");
        getConfig().set(path, corrected);
        return true;
    }

    /**
     * A null value or one not in the allowed list after lower-casing is replaced by the fallback;
     * valid values are left in their original case.
     */
    private boolean validateChoice(String path, List<String> allowed, String fallback) {
        String value = getConfig().getString(path, fallback);
        if (value != null && allowed.contains(value.toLowerCase(Locale.ROOT))) return false;
        getLogger().warning("Invalid config value '" + path + "=" + value + "'. Using '" + fallback + "'.");
        getConfig().set(path, fallback);
        return true;
    }

    /**
     * timestamp is the System.currentTimeMillis value at build time, compared against the 500 ms
     * placeholder lifetime.
     */
    private record CachedPlaceholders(long timestamp, Map<String, String> values) {}
    /**
     * timestamp is compared against the one-second ranking lifetime in getLeaderboardRanking.
     */
    private record CachedLeaderboard(long timestamp, List<DataStore.StoredSnapshot> entries) {}

    /**
     * Binds an executor to a command declared in plugin.yml. A command missing from plugin.yml is
     * skipped with a warning instead of failing enable.
     */
    private void register(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Befehl fehlt in plugin.yml: " + name);
            return;
        }
        command.setExecutor(executor);
        // Executors that also implement TabCompleter supply tab completion too, so one object
        // serves both roles.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }
}
