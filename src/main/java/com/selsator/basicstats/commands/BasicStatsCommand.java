/*
 * Implements the plugin's one command and its tab completion. onCommand lowercases the first
 * argument and hands the rest to execute, which picks a private handler by exact name. Most
 * handlers first call allowed, which checks a permission and sends the refusal message itself, and
 * many call target, which resolves an optional player argument. Both helpers end the handler early
 * when they fail. Every handler returns true, so the server never falls back to printing the
 * command's usage text. Output is sent as message keys with placeholder maps, and all stats, rank,
 * season, dashboard and explorer state is fetched from the plugin's services at each call.
 */
package com.selsator.basicstats.commands;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.api.TeamStats;
import com.selsator.basicstats.libs.adventure.adventure.text.Component;
import com.selsator.basicstats.publicapi.PublicExplorerPushService;
import com.selsator.basicstats.services.AchievementService;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.DeathLogService;
import com.selsator.basicstats.services.DiscordWebhookService;
import com.selsator.basicstats.services.GoalService;
import com.selsator.basicstats.services.RankService;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Keeps no state of its own beyond the plugin reference, so repeated or interleaved commands from
 * different senders never affect each other here.
 */
public final class BasicStatsCommand implements TabExecutor {
    /**
     * Targets for the two clickable support entries sent at the end of help. They are sent to
     * anyone who passes the basicstats.use check, whatever other permissions the sender has.
     */
    private static final String SUPPORT_WEBSITE = "https://support.example/help.html";
    private static final String SUPPORT_DISCORD = "https://chat.example/invite";

    /**
     * Used only to complete the first argument. execute has its own if-chain, so a new subcommand
     * must be added in both places, and "top" and "topstats" both appear because execute treats
     * them as aliases.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "stats", "compare", "info", "debug", "uptime", "session", "deathlog",
            "sidebar", "display", "top", "topstats",
            "daily", "weekly", "goals", "achievements", "menu", "settings", "dashboard", "profile",
            "reset", "backup", "playtime", "firstjoin", "online", "rank", "streak", "team", "network", "explorer", "setup", "import", "reload", "season"
    );

    /**
     * Read once when the class loads. reset accepts these keys plus daily, weekly and all, and tab
     * completion for reset joins the same four sources, so the two stay in step.
     */
    private static final List<String> RESET_KEYS = StatsSnapshot.supportedKeys();

    private final Main plugin;

    /**
     * Keeps the plugin reference. Every service is looked up through it on each call, so nothing
     * here has to be rebuilt after a reload.
     */
    public BasicStatsCommand(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        // A bare command acts like help, so typing the command alone still shows the permitted
        // command list.
        if (args.length == 0) {
            return execute(sender, "help", new String[0]);
        }
        // Lowercased with Locale.ROOT so that matching does not depend on the server's default
        // locale. For example, "STATS" reaches the stats handler on any host.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // Drops the subcommand itself. With a single argument the result is an empty array, which
        // is the "no further arguments" case every handler tests with args.length == 0.
        String[] remaining = Arrays.copyOfRange(args, 1, args.length);
        return execute(sender, subcommand, remaining);
    }

    /**
     * Compares with equals, so callers must pass an already lowercased name. Public so other code
     * can run a subcommand directly. An unmatched name sends the unknown-command message and still
     * returns true.
     */
    public boolean execute(CommandSender sender, String subcommand, String[] args) {
        if (subcommand.equals("help")) {
            return help(sender);
        }
        if (subcommand.equals("stats")) {
            return stats(sender, args);
        }
        if (subcommand.equals("compare")) {
            return compare(sender, args);
        }
        if (subcommand.equals("info")) {
            return info(sender);
        }
        if (subcommand.equals("debug")) {
            return debug(sender);
        }
        if (subcommand.equals("uptime")) {
            return uptime(sender);
        }
        if (subcommand.equals("session")) {
            return session(sender);
        }
        if (subcommand.equals("deathlog")) {
            return deathlog(sender);
        }
        if (subcommand.equals("sidebar")) {
            return sidebar(sender);
        }
        if (subcommand.equals("display")) {
            return display(sender, args);
        }
        // Both spellings share one handler and the same argument layout of stat, then period.
        if (subcommand.equals("topstats") || subcommand.equals("top")) {
            return topstats(sender, args);
        }
        // The subcommand name is passed on as is, because period uses it as the permission suffix
        // and as the message section, for example basicstats.weekly and weekly.header.
        if (subcommand.equals("daily") || subcommand.equals("weekly")) {
            return period(sender, subcommand);
        }
        if (subcommand.equals("goals")) {
            return goals(sender);
        }
        if (subcommand.equals("achievements")) {
            return achievements(sender, args);
        }
        if (subcommand.equals("menu")) {
            return menu(sender);
        }
        if (subcommand.equals("settings")) {
            return settings(sender, args);
        }
        if (subcommand.equals("dashboard")) {
            return dashboard(sender, args);
        }
        if (subcommand.equals("profile")) {
            return profile(sender, args);
        }
        if (subcommand.equals("reset")) {
            return reset(sender, args);
        }
        if (subcommand.equals("backup")) {
            return backup(sender);
        }
        if (subcommand.equals("import")) {
            return importVanilla(sender, args);
        }
        if (subcommand.equals("playtime")) {
            return playtime(sender, args);
        }
        if (subcommand.equals("firstjoin")) {
            return firstJoin(sender, args);
        }
        if (subcommand.equals("online")) {
            return online(sender);
        }
        if (subcommand.equals("rank")) {
            return rank(sender, args);
        }
        if (subcommand.equals("streak")) {
            return streak(sender, args);
        }
        if (subcommand.equals("team")) {
            return team(sender, args);
        }
        if (subcommand.equals("network")) {
            return network(sender);
        }
        if (subcommand.equals("season")) {
            return season(sender, args);
        }
        if (subcommand.equals("explorer")) {
            return explorer(sender, args);
        }
        if (subcommand.equals("setup")) {
            return setup(sender);
        }
        if (subcommand.equals("reload")) {
            return reload(sender);
        }
        plugin.getMessageService().send(sender, "general.unknown-command");
        return true;
    }

    /**
     * Sends the localized help list line by line and drops lines the sender may not use, then
     * sends the support title and both clickable links.
     */
    private boolean help(CommandSender sender) {
        if (!allowed(sender, "basicstats.use")) {
            return true;
        }
        // Map.of() means the help lines get no placeholder values, so each line is filtered on its
        // plain text exactly as written in the language file.
        for (Component line : plugin.getMessageService().list("help", Map.of())) {
            if (!helpLineAllowed(sender, line)) {
                continue;
            }
            plugin.getMessageService().send(sender, line);
        }
        plugin.getMessageService().send(sender, "support.help-title");
        plugin.getMessageService().sendClickableUrl(
            sender,
            plugin.getMessageService().component("support.website"),
            SUPPORT_WEBSITE,
            "Open the BasicStats troubleshooting guide"
        );
        plugin.getMessageService().sendClickableUrl(
            sender,
            plugin.getMessageService().component("support.discord"),
            SUPPORT_DISCORD,
            "Join the BasicStats community Discord"
        );
        return true;
    }

    /**
     * Decides from the rendered plain text of a help line, lowercased. A line naming "/basicstats
     * reset" is hidden unless the sender holds basicstats.reset. A heading containing
     * "administration" or "verwaltung" is hidden when the sender holds none of the admin
     * permissions. Message files must keep the literal command text in each line, or the filter
     * cannot match it.
     */
    private boolean helpLineAllowed(CommandSender sender, Component line) {
        String text = plugin.getMessageService().plain(line).toLowerCase(Locale.ROOT);
        // The two words cover the English and German admin headings, so a player with no admin
        // rights does not see an empty admin section.
        if ((text.contains("administration") || text.contains("verwaltung")) && !hasAnyAdminPermission(sender)) {
            return false;
        }
        if (text.contains("/basicstats setup") && !sender.hasPermission("basicstats.setup")) {
            return false;
        }
        if (text.contains("/basicstats dashboard") && !sender.hasPermission("basicstats.dashboard.manage")) {
            return false;
        }
        if (text.contains("/basicstats reset") && !sender.hasPermission("basicstats.reset")) {
            return false;
        }
        if (text.contains("/basicstats backup") && !sender.hasPermission("basicstats.backup")) {
            return false;
        }
        if (text.contains("/basicstats import") && !sender.hasPermission("basicstats.import")) {
            return false;
        }
        if (text.contains("/basicstats reload") && !sender.hasPermission("basicstats.reload")) {
            return false;
        }
        if (text.contains("/basicstats network") && !sender.hasPermission("basicstats.network")) {
            return false;
        }
        if (text.contains("/basicstats explorer") && !sender.hasPermission("basicstats.explorer")) {
            return false;
        }
        // This line checks basicstats.season, while hasAnyAdminPermission counts
        // basicstats.season.admin. Changing either permission name affects which season lines and
        // headings stay visible.
        if (text.contains("/basicstats season") && !sender.hasPermission("basicstats.season")) {
            return false;
        }
        return true;
    }

    /**
     * True as soon as the sender holds any one of these nine permissions. It gates only the admin
     * headings. Each individual admin line is still checked on its own in helpLineAllowed.
     */
    private boolean hasAnyAdminPermission(CommandSender sender) {
        return sender.hasPermission("basicstats.setup")
                || sender.hasPermission("basicstats.dashboard.manage")
                || sender.hasPermission("basicstats.reset")
                || sender.hasPermission("basicstats.backup")
                || sender.hasPermission("basicstats.import")
                || sender.hasPermission("basicstats.reload")
                || sender.hasPermission("basicstats.network")
                || sender.hasPermission("basicstats.explorer")
                || sender.hasPermission("basicstats.season.admin");
    }

    /**
     * Shows lifetime stats for the sender, or for a named player when the sender also holds
     * basicstats.stats.others. Console has to name a player.
     */
    private boolean stats(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.stats")) {
            return true;
        }
        OfflinePlayer target;
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageService().send(sender, "general.player-only");
                return true;
            }
            target = player;
        } else {
            if (!allowed(sender, "basicstats.stats.others")) {
                return true;
            }
            // Bukkit returns an OfflinePlayer object even for a name that never joined, so
            // existence is decided by the hasPlayedBefore and isOnline test below, not by a null
            // check.
            target = Bukkit.getOfflinePlayer(args[0]);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                plugin.getMessageService().send(sender, "general.player-not-found", Map.of("name", args[0]));
                return true;
            }
        }
        // Section "stats" makes sendStats use the stats.* message keys.
        sendStats(sender, target, plugin.getStatsService().getStats(target), "stats");
        return true;
    }

    /**
     * Sets the sender's own stats against one other player's, row by row. The sender must be a
     * player because their own snapshot and rank are needed. No others permission is checked
     * beyond basicstats.compare.
     */
    private boolean compare(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.compare")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessageService().send(sender, "compare.usage");
            return true;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageService().send(sender, "general.player-not-found", Map.of("name", args[0]));
            return true;
        }
        // Both snapshots come from the same service call, so the rows show the same kind of value
        // for each side.
        StatsSnapshot own = plugin.getStatsService().getStats(player);
        StatsSnapshot other = plugin.getStatsService().getStats(target);
        plugin.getMessageService().send(sender, "compare.header", Map.of("name", safeName(target)));
        RankService.RankInfo ownRank = plugin.getRankService().getRank(player);
        RankService.RankInfo otherRank = plugin.getRankService().getRank(target);
        plugin.getMessageService().send(sender, "compare.rank", Map.of(
            "you", ownRank.rankName(),
            "target", otherRank.rankName(),
            "name", safeName(target)
        ));
        // Rank scores are passed unformatted, while stat values go through formatStat, so the rank
        // rows follow the message template's own number display.
        plugin.getMessageService().send(sender, "compare.rank-score", Map.of(
            "you", ownRank.score(),
            "target", otherRank.score(),
            "name", safeName(target)
        ));
        // One row per supported stat key, in the order supportedKeys returns. Labels fall back to
        // the raw key when no translation exists (see statLabel).
        for (String stat : StatsSnapshot.supportedKeys()) {
            plugin.getMessageService().send(sender, "compare.row", Map.of(
                "label", statLabel(stat),
                "you", formatStat(own, stat),
                "target", formatStat(other, stat),
                "name", safeName(target)
            ));
        }
        return true;
    }

    /**
     * A short public summary: version, server, Java, data file size, whether the optional
     * placeholder plugin is enabled, and the backup switch.
     */
    private boolean info(CommandSender sender) {
        if (!allowed(sender, "basicstats.info")) {
            return true;
        }
        plugin.getMessageService().send(sender, "info.header");
        plugin.getMessageService().send(sender, "info.version", Map.of("version", plugin.getDescription().getVersion()));
        plugin.getMessageService().send(sender, "info.server", Map.of(
            "name", Bukkit.getName(),
            "version", plugin.getServer().getVersion()
        ));
        plugin.getMessageService().send(sender, "info.java", Map.of(
            "version", System.getProperty("java.version", "unknown")
        ));
        // The size is bytes divided by 1024.0 and then formatted. For example, 5120 bytes shows as
        // 5 KB in the number style the stats service uses.
        plugin.getMessageService().send(sender, "info.storage", Map.of(
            "file", plugin.getDataStore().getDataFile().getName(),
            "size", plugin.getStatsService().formatNumber(plugin.getDataStore().getDataFile().length() / 1024.0) + " KB"
        ));
        plugin.getMessageService().send(sender, "info.placeholderapi", Map.of(
            "status", Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") ? "enabled" : "not installed"
        ));
        // Reads the config with the default true, so a missing backups.enabled key shows as
        // enabled, matching the debug output.
        plugin.getMessageService().send(sender, "info.backups", Map.of(
            "status", plugin.getConfig().getBoolean("backups.enabled", true) ? "enabled" : "disabled"
        ));
        return true;
    }

    /**
     * Builds an admin diagnostic report. It computes every status up front, sends fixed sections
     * for plugin, server, Java, storage, backups, dependencies and modules, then a health summary
     * and one line per issue from collectDebugIssues.
     */
    private boolean debug(CommandSender sender) {
        if (!allowed(sender, "basicstats.debug")) {
            return true;
        }
        File dataFile = plugin.getDataStore().getDataFile();
        File backupDirectory = new File(plugin.getDataFolder(), "backups");
        // Counts only files named data-*.yml. listFiles returns null when the directory is missing
        // or unreadable, which the next line treats as zero backups.
        File[] backupFiles = backupDirectory.listFiles((directory, name) -> name.startsWith("data-") && name.endsWith(".yml"));
        int backupCount = backupFiles == null ? 0 : backupFiles.length;
        boolean dashboardConfigured = plugin.getConfig().getBoolean("dashboard.enabled", false);
        // A null service getter counts as not running, so the report still prints when a module
        // was never created.
        boolean dashboardRunning = plugin.getDashboardService() != null && plugin.getDashboardService().isEnabled();
        boolean networkEnabled = plugin.getNetworkService() != null && plugin.getNetworkService().isEnabled();
        // isConnected is asked only when the service exists and is enabled, which also keeps the
        // call off a null service.
        boolean networkConnected = networkEnabled && plugin.getNetworkService().isConnected();
        boolean explorerConfigured = plugin.getConfig().getBoolean("explorer-push.enabled", false);
        boolean explorerRunning = plugin.getPublicExplorerPushService() != null && plugin.getPublicExplorerPushService().isEnabled();
        // The checks run in order and the first failure wins. A missing file reports "missing"
        // rather than "unreadable", and a readable but locked file reports "read-only".
        String storageStatus = !dataFile.exists() ? "missing" : !dataFile.canRead() ? "unreadable" : !dataFile.canWrite() ? "read-only" : "healthy";
        // A non-positive timestamp means nothing is scheduled. Otherwise the remaining
        // milliseconds are divided down to whole seconds and clamped at zero. For example, a
        // backup due 90,500 ms from now shows 90 seconds, and one already overdue shows 0.
        String nextBackup = plugin.getNextBackupAtMillis() <= 0L ? "not scheduled" : plugin.getStatsService()
            .formatDuration(Math.max(0L, (plugin.getNextBackupAtMillis() - System.currentTimeMillis()) / 1000L));

        plugin.getMessageService().send(sender, "debug.header");
        plugin.getMessageService().send(sender, "debug.plugin", Map.of(
            "version", plugin.getDescription().getVersion(),
            "api", plugin.getDescription().getAPIVersion(),
            "language", plugin.getConfig().getString("language", "unknown")
        ));
        plugin.getMessageService().send(sender, "debug.server", Map.of(
            "name", Bukkit.getName(),
            "version", plugin.getServer().getVersion(),
            "players", Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers()
        ));
        plugin.getMessageService().send(sender, "debug.java", Map.of(
            "version", System.getProperty("java.version", "unknown"),
            "vendor", System.getProperty("java.vendor", "unknown")
        ));
        plugin.getMessageService().send(sender, "debug.storage", Map.of(
            "status", storageStatus,
            "file", dataFile.getName(),
            "format", plugin.getDataStore().getDataVersion(),
            "size", plugin.getStatsService().formatNumber(dataFile.length() / 1024.0) + " KB"
        ));
        plugin.getMessageService().send(sender, "debug.backups", Map.of(
            "status", plugin.getConfig().getBoolean("backups.enabled", true) ? "enabled" : "disabled",
            "count", backupCount,
            "next", nextBackup
        ));
        plugin.getMessageService().send(sender, "debug.dependencies", Map.of(
            "placeholderapi", Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") ? "enabled" : "not installed"
        ));
        // Dashboard and explorer show both the config switch and the live state, such as
        // "configured/stopped". Teams shows the provider mode instead of "enabled" when active.
        plugin.getMessageService().send(sender, "debug.modules", Map.of(
            "dashboard", (dashboardConfigured ? "configured" : "disabled") + "/" + (dashboardRunning ? "running" : "stopped"),
            "explorer", (explorerConfigured ? "configured" : "disabled") + "/" + (explorerRunning ? "running" : "stopped"),
            "ranks", plugin.getConfig().getBoolean("ranks.enabled", true) ? "enabled" : "disabled",
            "streaks", plugin.getStreakService() != null && plugin.getStreakService().isEnabled() ? "enabled" : "disabled",
            "achievements", plugin.getAchievementService() != null && plugin.getAchievementService().isEnabled() ? "enabled" : "disabled",
            "teams", plugin.getTeamService() != null && plugin.getTeamService().isEnabled()
                ? plugin.getTeamService().getProviderMode() : "disabled",
            "network", !networkEnabled ? "disabled" : networkConnected ? "connected" : "offline"
        ));

        // Every issue not flagged as an error is counted as a warning. For example, 1 error among
        // 4 issues gives 3 warnings and the status ERRORS.
        List<DebugIssue> issues = collectDebugIssues(dataFile);
        long errors = issues.stream().filter(DebugIssue::error).count();
        long warnings = issues.size() - errors;
        plugin.getMessageService().send(sender, "debug.health", Map.of(
            "status", errors > 0 ? "ERRORS" : warnings > 0 ? "WARNINGS" : "OK",
            "errors", errors,
            "warnings", warnings
        ));
        // Errors and warnings use separate message keys so that the language file can style them
        // differently.
        for (DebugIssue issue : issues) {
            plugin.getMessageService().send(sender, issue.error() ? "debug.issue-error" : "debug.issue-warning", Map.of(
                "path", issue.path(),
                "detail", issue.detail()
            ));
        }
        plugin.getMessageService().send(sender, "debug.safe");
        return true;
    }

    /**
     * Runs every config and environment check in a fixed order and returns them all, with no early
     * exit. error=true marks a value the plugin cannot use, and false marks something incomplete
     * or a fallback.
     */
    private List<DebugIssue> collectDebugIssues(File dataFile) {
        List<DebugIssue> issues = new ArrayList<>();

        // The first allowed value in each list is the one named as the default when the key is
        // missing, so the list order matters.
        checkChoice(issues, "language", List.of("de", "en"), "must be de or en");
        checkChoice(issues, "format.number-style", List.of("plain", "grouped", "compact"), "must be plain, grouped or compact");
        checkChoice(issues, "format.time-style", List.of("compact", "clock", "words"), "must be compact, clock or words");
        checkChoice(issues, "display.default-mode", List.of("sidebar", "actionbar", "bossbar", "none"), "must be sidebar, actionbar, bossbar or none");
        checkChoice(issues, "streaks.mode", List.of("login", "playtime", "activity"), "must be login, playtime or activity");
        checkChoice(issues, "teams.provider", List.of("auto", "vanilla", "service", "none"), "must be auto, vanilla, service or none");
        checkChoice(issues, "network.storage", List.of("mysql"), "must be mysql");
        // Bounds are inclusive. For reference, 20 * 1000 is 20,000 ticks, 10,080 minutes is one
        // week, 30L * 24L * 60L * 60L is 2,592,000 seconds (30 days), and 24 * 60 is 1,440 minutes
        // (one day).
        checkNumber(issues, "format.decimal-places", 0, 6);
        checkNumber(issues, "display.update-interval-ticks", 20, 20 * 1000);
        checkNumber(issues, "tab.update-interval-ticks", 20, 20 * 1000);
        checkNumber(issues, "leaderboards.size", 1, 50);
        checkNumber(issues, "leaderboards.gui-entry-count", 1, 10);
        checkNumber(issues, "backups.keep", 1, 100);
        checkNumber(issues, "backups.interval-minutes", 1, 10_080);
        checkNumber(issues, "ranks.points-per-sublevel", 1, 10_000);
        checkNumber(issues, "ranks.death-penalty", 0, 10_000);
        checkNumber(issues, "ranks.death-cooldown-seconds", 0, 30L * 24L * 60L * 60L);
        checkNumber(issues, "dashboard.port", 1, 65535);
        checkNumber(issues, "dashboard.refresh-seconds", 1, 60);
        checkNumber(issues, "dashboard.history.interval-minutes", 1, 60);
        checkNumber(issues, "dashboard.history.retention-days", 1, 90);
        checkNumber(issues, "streaks.minimum-playtime-minutes", 0, 24 * 60);
        checkNumber(issues, "streaks.minimum-activity-events", 1, 100_000);
        checkNumber(issues, "achievements.check-interval-seconds", 1, 300);
        checkNumber(issues, "notifications.discord.long-streak-threshold", 1, 365);
        checkNumber(issues, "notifications.discord.cooldown-seconds", 0, 3600);
        checkNumber(issues, "notifications.discord.deduplication-seconds", 0, 3600);
        checkNumber(issues, "notifications.discord.batch-window-seconds", 0, 30);
        checkNumber(issues, "notifications.discord.batch-max-size", 1, 20);
        checkNumber(issues, "network.sync-interval-seconds", 10, 3600);
        checkNumber(issues, "network.mysql.port", 1, 65535);
        // Uses the push service's own constants, so this check always matches the range that
        // service enforces.
        checkNumber(issues, "explorer-push.interval-seconds", PublicExplorerPushService.MIN_INTERVAL_SECONDS, PublicExplorerPushService.MAX_INTERVAL_SECONDS);
        checkNumber(issues, "explorer-push.leaderboard-limit", 1, 50);
        checkNumber(issues, "explorer-push.event-limit", 1, 20);
        // Each of these switches must be a real boolean. Missing ones only warn, because readers
        // of these keys supply defaults.
        for (String path : List.of(
            "dashboard.enabled",
            "backups.enabled",
            "ranks.enabled",
            "streaks.enabled",
            "achievements.enabled",
            "teams.enabled",
            "network.enabled",
            "notifications.discord.enabled",
            "explorer-push.enabled"
        )) {
            checkBoolean(issues, path);
        }

        // Endpoint and address are checked only while push is enabled, so a disabled module with
        // placeholder values produces no issues.
        if (plugin.getConfig().getBoolean("explorer-push.enabled", false)) {
            String endpoint = plugin.getConfig().getString("explorer-push.endpoint", "");
            if (!com.selsator.basicstats.publicapi.PublicExplorerPushService.isValidEndpoint(endpoint)) {
                issues.add(new DebugIssue(true, "explorer-push.endpoint", "must be an HTTPS URL without query or fragment"));
            }
            String address = plugin.getConfig().getString("explorer-push.public-address", "");
            // A blank address is only a warning, since pushing can be configured before a server
            // is claimed. A set but malformed address, such as one that includes a scheme, is an
            // error.
            if (address == null || address.isBlank()) {
                issues.add(new DebugIssue(false, "explorer-push.public-address", "set this before claiming the server"));
            } else if (!com.selsator.basicstats.publicapi.PublicWebApiService.isValidPublicAddress(address)) {
                issues.add(new DebugIssue(true, "explorer-push.public-address", "must be a host or host:port without scheme or path"));
            }
            // A missing service (null getter) adds nothing here. Only a service that exists but
            // reports itself not enabled is flagged.
            if (plugin.getPublicExplorerPushService() != null && !plugin.getPublicExplorerPushService().isEnabled()) {
                issues.add(new DebugIssue(false, "explorer-push", "enabled in config but the outbound service is not running"));
            }
        }

        // A blank bind address is an error even when the dashboard is off. Wildcard addresses only
        // warn, and only while the dashboard is enabled.
        String bindAddress = plugin.getConfig().getString("dashboard.bind-address", "");
        if (bindAddress == null || bindAddress.isBlank()) {
            issues.add(new DebugIssue(true, "dashboard.bind-address", "must not be empty"));
        } else if (plugin.getConfig().getBoolean("dashboard.enabled", false)
            && (bindAddress.equals("0.0.0.0") || bindAddress.equals("::"))) {
            issues.add(new DebugIssue(false, "dashboard.bind-address", "listens on every network interface"));
        }
        // The else-if means a set and valid public URL skips the warning below. The warning fires
        // only for an enabled dashboard on a wildcard bind with no public URL at all.
        String publicUrl = plugin.getConfig().getString("dashboard.public-url", "");
        if (publicUrl != null && !publicUrl.isBlank() && !isValidDashboardUrl(publicUrl)) {
            issues.add(new DebugIssue(true, "dashboard.public-url", "must be an http:// or https:// origin without a path, query or fragment"));
        } else if (plugin.getConfig().getBoolean("dashboard.enabled", false)
            && ("0.0.0.0".equals(bindAddress) || "::".equals(bindAddress))
            && (publicUrl == null || publicUrl.isBlank())) {
            issues.add(new DebugIssue(false, "dashboard.public-url", "set this to the URL remote administrators can open"));
        }
        // A service that exists but is not enabled while the config asks for the dashboard is
        // reported as a warning, not an error.
        if (plugin.getConfig().getBoolean("dashboard.enabled", false)
            && plugin.getDashboardService() != null
            && !plugin.getDashboardService().isEnabled()) {
            issues.add(new DebugIssue(false, "dashboard", "enabled in config but the HTTP server is not running"));
        }

        // A missing data file is only a warning. The readability and writability errors are
        // checked only for a file that exists.
        if (!dataFile.exists()) {
            issues.add(new DebugIssue(false, "data.yml", "file does not exist yet"));
        } else {
            if (!dataFile.canRead()) {
                issues.add(new DebugIssue(true, "data.yml", "file is not readable"));
            }
            if (!dataFile.canWrite()) {
                issues.add(new DebugIssue(true, "data.yml", "file is not writable"));
            }
        }

        // getParentFile can return null for a bare relative path, which is treated the same as a
        // folder that is not writable.
        File dataDirectory = dataFile.getParentFile();
        if (dataDirectory == null || !dataDirectory.isDirectory() || !dataDirectory.canWrite()) {
            issues.add(new DebugIssue(true, "plugin-folder", "plugin data folder is not writable"));
        }

        // The backups folder is checked only if it already exists and backups are enabled. A
        // folder that does not exist yet is not reported.
        File backupDirectory = new File(plugin.getDataFolder(), "backups");
        if (plugin.getConfig().getBoolean("backups.enabled", true) && backupDirectory.exists()
            && (!backupDirectory.isDirectory() || !backupDirectory.canWrite())) {
            issues.add(new DebugIssue(true, "backups", "backup directory is not writable"));
        }

        // feature() is the major Java version, so for example 21 passes and 16 is reported as an
        // error.
        if (Runtime.version().feature() < 17) {
            issues.add(new DebugIssue(true, "java", "Java 17 or newer is required"));
        }

        // The detail text never includes the configured URL, so a report shared from the console
        // does not expose the webhook.
        if (plugin.getConfig().getBoolean("notifications.discord.enabled", false)) {
            String webhookUrl = plugin.getConfig().getString("notifications.discord.webhook-url", "");
            if (webhookUrl == null || webhookUrl.isBlank() || !DiscordWebhookService.isAllowedWebhookUrl(webhookUrl)) {
                issues.add(new DebugIssue(true, "notifications.discord.webhook-url", "must be a valid official HTTPS Discord webhook URL (value hidden)"));
            }
        }

        // The database host, database name and username must each be non-blank. The password is
        // flagged when blank or still the literal placeholder, and its value is never placed into
        // the detail.
        if (plugin.getConfig().getBoolean("network.enabled", false)) {
            for (String path : List.of("network.mysql.host", "network.mysql.database", "network.mysql.username")) {
                String value = plugin.getConfig().getString(path, "");
                if (value == null || value.isBlank()) {
                    issues.add(new DebugIssue(true, path, "must not be empty"));
                }
            }
            String password = plugin.getConfig().getString("network.mysql.password", "");
            if (password == null || password.isBlank() || password.equals("change-me")) {
                issues.add(new DebugIssue(true, "network.mysql.password", "replace the default or empty password (value hidden)"));
            }
            // A network service that exists but is not connected while enabled is a warning, since
            // it may still connect later.
            if (plugin.getNetworkService() != null && !plugin.getNetworkService().isConnected()) {
                issues.add(new DebugIssue(false, "network", "enabled but not connected"));
            }
        }

        // Checks a handful of representative message keys against the selected language only. A
        // key missing here also means the matching command prints nothing useful.
        for (String key : List.of(
            "general.unknown-command",
            "help",
            "info.header",
            "debug.header",
            "menu.title",
            "rank.current"
        )) {
            if (!plugin.getMessageService().hasCurrentMessage(key)) {
                issues.add(new DebugIssue(false, "messages." + key, "missing from the selected language file"));
            }
        }

        return issues;
    }

    /**
     * A missing path is a warning that names allowed.get(0) as the default. A present value is
     * lowercased before the lookup, so "EN" passes the language check while "fr" is an error that
     * carries the caller's detail text.
     */
    private void checkChoice(List<DebugIssue> issues, String path, List<String> allowed, String detail) {
        if (!plugin.getConfig().contains(path)) {
            issues.add(new DebugIssue(false, path, "missing; default should be " + allowed.get(0)));
            return;
        }
        String value = plugin.getConfig().getString(path, "");
        if (value == null || !allowed.contains(value.toLowerCase(Locale.ROOT))) {
            issues.add(new DebugIssue(true, path, detail));
        }
    }

    /**
     * A missing path is a warning. A present value must be a finite whole number inside the
     * inclusive range. For example, 2.5 fails the rint test, 20.0 passes as 20, and 0 fails a
     * range of 1 to 50.
     */
    private void checkNumber(List<DebugIssue> issues, String path, long minimum, long maximum) {
        if (!plugin.getConfig().contains(path)) {
            issues.add(new DebugIssue(false, path, "missing; default value will be used"));
            return;
        }
        Object raw = plugin.getConfig().get(path);
        // rint equality rejects fractions while accepting doubles that hold whole values. The
        // Number pattern rejects strings such as "20", which YAML keeps as text when quoted.
        if (!(raw instanceof Number number) || !Double.isFinite(number.doubleValue()) || number.doubleValue() != Math.rint(number.doubleValue())) {
            issues.add(new DebugIssue(true, path, "must be a whole number between " + minimum + " and " + maximum));
            return;
        }
        // Converted to long only after the whole-number test, so the range comparison never sees a
        // truncated fraction.
        long value = number.longValue();
        if (value < minimum || value > maximum) {
            issues.add(new DebugIssue(true, path, "must be between " + minimum + " and " + maximum));
        }
    }

    /**
     * Only a real Boolean passes. A quoted "true" in the YAML is a String and is reported as an
     * error.
     */
    private void checkBoolean(List<DebugIssue> issues, String path) {
        if (!plugin.getConfig().contains(path)) {
            issues.add(new DebugIssue(false, path, "missing; default value will be used"));
        } else if (!(plugin.getConfig().get(path) instanceof Boolean)) {
            issues.add(new DebugIssue(true, path, "must be true or false"));
        }
    }

    /**
     * One diagnostic line. error decides both the health count and which message key debug uses,
     * path names the config key or area, and detail is shown to the admin.
     */
    private record DebugIssue(boolean error, String path, String detail) {
    }

    /**
     * The seconds are clamped at zero, so a start instant later than the current clock shows 0
     * rather than a negative duration.
     */
    private boolean uptime(CommandSender sender) {
        if (!allowed(sender, "basicstats.uptime")) {
            return true;
        }
        long seconds = Math.max(0, Instant.now().getEpochSecond() - plugin.getStartTime().getEpochSecond());
        plugin.getMessageService().send(sender, "uptime", Map.of("value", plugin.getStatsService().formatDuration(seconds)));
        return true;
    }

    /**
     * Accepts only an http or https origin. It needs a host, allows no user info, query or
     * fragment, and the path may only be empty or "/". For example, a value of https, host, port
     * and a trailing slash passes, while adding "/panel" or "?x=1" fails. Leading and trailing
     * spaces are ignored.
     */
    private static boolean isValidDashboardUrl(String value) {
        try {
            URI uri = URI.create(value.trim());
            String scheme = uri.getScheme();
            return uri.getHost() != null
                && uri.getUserInfo() == null
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && (uri.getPath() == null || uri.getPath().isBlank() || "/".equals(uri.getPath()));
        } catch (IllegalArgumentException exception) {
            // URI.create throws IllegalArgumentException on malformed syntax, so text that is not
            // a URI counts as invalid instead of aborting the debug report.
            return false;
        }
    }

    /**
     * Shows the sender's current session duration, as formatted by the session service using the
     * stats service's time style. Players only.
     */
    private boolean session(CommandSender sender) {
        if (!allowed(sender, "basicstats.session")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        plugin.getMessageService().send(sender, "session", Map.of(
            "value", plugin.getSessionService().getPretty(player.getUniqueId(), plugin.getStatsService())
        ));
        return true;
    }

    /**
     * Lists the sender's recorded deaths. Each entry produces two messages: the time, cause and
     * location line, then the rank points lost in that death.
     */
    private boolean deathlog(CommandSender sender) {
        if (!allowed(sender, "basicstats.deathlog")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        // An empty list sends deathlog.empty and skips the header, so a player with no deaths sees
        // a single line.
        List<DeathLogService.DeathEntry> entries = plugin.getDeathLogService().getDeaths(player.getUniqueId());
        if (entries.isEmpty()) {
            plugin.getMessageService().send(sender, "deathlog.empty");
            return true;
        }
        plugin.getMessageService().send(sender, "deathlog.header");
        for (DeathLogService.DeathEntry entry : entries) {
            // A HashMap is used here, while other handlers use Map.of, which throws on a null
            // value, for example an entry with no recorded world.
            Map<String, Object> values = new HashMap<>();
            values.put("time", plugin.getStatsService().formatDate(entry.timestamp()));
            values.put("cause", entry.cause());
            // Coordinates are joined as given, so the world name and the x, y and z values appear
            // exactly as stored in the entry.
            values.put("location", entry.world() + " x:" + entry.x() + " y:" + entry.y() + " z:" + entry.z());
            plugin.getMessageService().send(sender, "deathlog.entry", values);
            plugin.getMessageService().send(sender, "deathlog.rank-loss", Map.of("value", entry.rankPointsLost()));
        }
        return true;
    }

    /**
     * toggleSidebar returns the new state. Turning it off reports display.disabled instead of a
     * sidebar-specific message.
     */
    private boolean sidebar(CommandSender sender) {
        if (!allowed(sender, "basicstats.sidebar")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        boolean enabled = plugin.getDisplayManager().toggleSidebar(player);
        plugin.getMessageService().send(sender, enabled ? "display.sidebar-enabled" : "display.disabled");
        return true;
    }

    /**
     * With no argument, reports the current mode. Otherwise the argument must be one of four
     * modes, the same set accepted by settings display and offered by tab completion, so changing
     * one means changing all three.
     */
    private boolean display(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.display")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessageService().send(sender, "display.current", Map.of("mode", plugin.getDisplayManager().getMode(player)));
            return true;
        }
        String mode = args[0].toLowerCase(Locale.ROOT);
        if (!Set.of("sidebar", "actionbar", "bossbar", "none").contains(mode)) {
            plugin.getMessageService().send(sender, "display.usage");
            return true;
        }
        plugin.getDisplayManager().setMode(player, mode);
        plugin.getMessageService().send(sender, "display.changed", Map.of("mode", mode));
        return true;
    }

    /**
     * Ranks stored players by one stat over one period. Order of checks: stat (default from plugin
     * settings), period (default likewise), then the rule that rank exists only as a lifetime
     * value. The first failing check sends its message and stops.
     */
    private boolean topstats(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.topstats")) {
            return true;
        }
        String stat = args.length == 0 ? plugin.getLeaderboardDefaultStat() : args[0].toLowerCase(Locale.ROOT);
        if (!plugin.getLeaderboardStats().contains(stat)) {
            plugin.getMessageService().send(sender, "topstats.unknown-stat", Map.of("stat", stat));
            return true;
        }
        String period = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : plugin.getLeaderboardDefaultPeriod();
        if (!Set.of("lifetime", "daily", "weekly").contains(period)) {
            plugin.getMessageService().send(sender, "topstats.unknown-period", Map.of("period", period));
            return true;
        }
        // Rank scores have no daily or weekly version, so "/basicstats top rank weekly" is refused
        // here before any snapshot is read.
        if (stat.equals("rank") && !period.equals("lifetime")) {
            plugin.getMessageService().send(sender, "topstats.rank-lifetime-only");
            return true;
        }
        // Online players' live counters are written into their snapshots first, so the ranking
        // reflects current values and not the last periodic save.
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.getStatsService().saveSnapshot(player);
        }
        List<RankingEntry> entries = new ArrayList<>();
        // One entry per stored snapshot, including players with a zero value. Period values are
        // looked up per player through the period stats service, so the work grows with the number
        // of stored players.
        for (DataStore.StoredSnapshot snapshot : plugin.getLeaderboardSnapshots().values()) {
            double value = period.equals("lifetime") ? leaderboardValue(snapshot, stat) : leaderboardPeriodValue(snapshot, stat, period);
            entries.add(new RankingEntry(snapshot, value));
        }
        // Sorted in descending order by value. List.sort is stable, so tied players keep the order
        // of the snapshot map's values.
        entries.sort(Comparator.comparingDouble(RankingEntry::value).reversed());
        plugin.getMessageService().send(sender, "topstats.header", Map.of(
            "stat", statLabel(stat),
            "period", period,
            "size", plugin.getLeaderboardSize()
        ));
        // rank doubles as the row counter and as the flag for an empty board, since it stays 0
        // when no row is sent.
        int rank = 0;
        // The min keeps subList in range when fewer players exist than the configured size. For
        // example, size 10 with 3 snapshots shows 3 rows.
        for (RankingEntry entry : entries.subList(0, Math.min(plugin.getLeaderboardSize(), entries.size()))) {
            rank++;
            // The name comes from the stored snapshot when Bukkit has no name for that UUID, and
            // from the plugin's display name otherwise.
            OfflinePlayer entryPlayer = Bukkit.getOfflinePlayer(entry.snapshot().uuid());
            plugin.getMessageService().send(sender, "topstats.entry", Map.of(
                "rank", rank,
                "name", entryPlayer.getName() == null ? entry.snapshot().name() : plugin.getPlayerDisplayName(entryPlayer),
                "value", plugin.getStatsService().formatNumber(entry.value())
            ));
        }
        if (rank == 0) {
            plugin.getMessageService().send(sender, "topstats.empty");
        }
        return true;
    }

    /**
     * The period ("daily" or "weekly") selects both the permission checked and the message section
     * used by sendStats.
     */
    private boolean period(CommandSender sender, String period) {
        if (!allowed(sender, "basicstats." + period)) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        // Period stats are read for the sender only. There is no form that takes another player's
        // name.
        StatsSnapshot stats = plugin.getPeriodStatsService().get(player, period);
        sendStats(sender, player, stats, period);
        return true;
    }

    /**
     * Lists every configured goal with progress measured against the sender's lifetime snapshot.
     */
    private boolean goals(CommandSender sender) {
        if (!allowed(sender, "basicstats.goals")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        plugin.getMessageService().send(sender, "goals.header");
        // percent is sent unformatted, while progress and target go through formatNumber.
        for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
            plugin.getMessageService().send(sender, "goals.entry", Map.of(
                "label", goal.label(),
                "progress", plugin.getStatsService().formatNumber(goal.progress(stats)),
                "target", plugin.getStatsService().formatNumber(goal.target()),
                "percent", goal.percent(stats)
            ));
        }
        return true;
    }

    /**
     * Lists achievement progress for the sender or for a named player. target enforces
     * basicstats.stats.others for the named form.
     */
    private boolean achievements(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.achievements")) {
            return true;
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        plugin.getMessageService().send(sender, "achievements.header", Map.of("name", safeName(target)));
        // Status text comes from completed(), not from percent, so the two can be read separately
        // by the message template.
        for (AchievementService.AchievementProgress progress : plugin.getAchievementService().getProgress(target)) {
            plugin.getMessageService().send(sender, "achievements.entry", Map.of(
                "label", progress.achievement().label(),
                "description", progress.achievement().description(),
                "progress", plugin.getStatsService().formatNumber(progress.progress()),
                "target", plugin.getStatsService().formatNumber(progress.achievement().target()),
                "percent", progress.percent(),
                "status", progress.completed() ? "complete" : "in progress"
            ));
        }
        return true;
    }

    /**
     * The first argument is checked for the words "list" and "details" before it is treated as a
     * player name, so those two words always select the subcommands.
     */
    private boolean rank(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.rank")) {
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            return rankOverview(sender);
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("details")) {
            // details gets the remaining arguments, so "rank details <name>" resolves the name
            // through target just like the plain form.
            return rankDetails(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        // Sends header, current and next rank, score with max and activity, the shared breakdown
        // line, progress within the current step, and the death penalty, all from one RankInfo.
        RankService.RankInfo rank = plugin.getRankService().getRank(target);
        plugin.getMessageService().send(sender, "rank.header", Map.of("name", safeName(target)));
        plugin.getMessageService().send(sender, "rank.current", Map.of(
            "rank", rank.rankName(),
            "next", rank.nextRankName()
        ));
        plugin.getMessageService().send(sender, "rank.score", Map.of(
            "score", rank.score(),
            "max", rank.maxScore(),
            "activity", rank.activityScore()
        ));
        sendRankBreakdown(sender, rank);
        plugin.getMessageService().send(sender, "rank.progress", Map.of(
            "progress", rank.progress(),
            "points", rank.pointsPerSublevel(),
            "percent", rank.progressPercent(),
            "remaining", rank.pointsToNext()
        ));
        plugin.getMessageService().send(sender, "rank.penalty", Map.of("value", rank.deathPenalty()));
        return true;
    }

    /**
     * Needs no permission beyond the basicstats.rank check already passed in rank, plus
     * basicstats.stats.others when a name is given (enforced by target).
     */
    private boolean rankDetails(CommandSender sender, String[] args) {
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        RankService.RankInfo rank = plugin.getRankService().getRank(target);
        plugin.getMessageService().send(sender, "rank.factors-header", Map.of("name", safeName(target)));
        sendRankBreakdown(sender, rank);
        // Each factor line repeats the current rank name, so a template can show it beside every
        // factor.
        for (RankService.FactorInfo factor : plugin.getRankService().getFactorInfo(target)) {
            plugin.getMessageService().send(sender, "rank.factor", Map.of(
                "label", factor.label(),
                "progress", factor.progress(),
                "weight", factor.weight(),
                "target", plugin.getStatsService().formatNumber(factor.target()),
                "contribution", factor.contribution(),
                "rank", rank.rankName()
            ));
        }
        return true;
    }

    /**
     * The gate shows "none" when its cap is at or above the maximum score. For example, a cap of
     * 1000 with a max of 1000 shows "none", and a cap of 600 shows 600.
     */
    private void sendRankBreakdown(CommandSender sender, RankService.RankInfo rank) {
        plugin.getMessageService().send(sender, "rank.breakdown", Map.of(
            "model", plugin.getRankService().getAlgorithm(),
            "raw", rank.rawActivityScore(),
            "coverage", rank.factorCoveragePercent(),
            "factors", rank.factorsReached(),
            "bonus", rank.diversityBonusPercent(),
            "gate", rank.gateCapScore() >= rank.maxScore() ? "none" : rank.gateCapScore()
        ));
    }

    /**
     * Marks the sender's stage with "»". Console keeps current at -1, so no stage matches and none
     * is marked.
     */
    private boolean rankOverview(CommandSender sender) {
        int current = -1;
        if (sender instanceof Player player) {
            current = plugin.getRankService().getRank(player).stageIndex();
        }
        plugin.getMessageService().send(sender, "rank.list.material-header");
        for (RankService.RankStage stage : plugin.getRankService().getRankStages()) {
            plugin.getMessageService().send(sender, "rank.list.entry", Map.of(
                "name", stage.name(),
                "start", stage.startScore(),
                "end", stage.endScore(),
                "current", stage.index() == current ? "»" : " "
            ));
        }
        return true;
    }

    /**
     * Shows current and best streak and today's progress for the sender or a named player.
     */
    private boolean streak(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.streak")) {
            return true;
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        var streak = plugin.getStreakService().getStreak(target.getUniqueId());
        plugin.getMessageService().send(sender, "streak.header", Map.of("name", safeName(target)));
        plugin.getMessageService().send(sender, "streak.current", Map.of(
            "days", streak.current(),
            "best", streak.best()
        ));
        // daySeconds is shown as whole minutes, rounded half up. For example, 150 seconds is 2.5
        // minutes and shows as 3.
        plugin.getMessageService().send(sender, "streak.today", Map.of(
            "minutes", Math.round(streak.daySeconds() / 60.0),
            "progress", streak.progressPercent(),
            "mode", streak.mode()
        ));
        return true;
    }

    /**
     * Shows the team of the sender or a named player. When the player has no team, the team
     * service returns an empty Optional and only team.none is sent.
     */
    private boolean team(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.team")) {
            return true;
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        Optional<TeamStats> team = plugin.getTeamService().getTeamStats(target);
        if (team.isEmpty()) {
            plugin.getMessageService().send(sender, "team.none");
            return true;
        }
        TeamStats stats = team.get();
        plugin.getMessageService().send(sender, "team.header", Map.of(
            "name", stats.team().name(),
            "provider", stats.team().provider()
        ));
        plugin.getMessageService().send(sender, "team.members", Map.of("value", stats.team().members().size()));
        // The rank points line is sent only when the service returns a score, so the output has
        // one line fewer without it.
        plugin.getTeamService().getTeamRankScore(target).ifPresent(score ->
            plugin.getMessageService().send(sender, "team.rank-points", Map.of("value", score))
        );
        plugin.getMessageService().send(sender, "team.playtime", Map.of("value", plugin.getStatsService().formatNumber(stats.stats().playtimeHours())));
        // Player kills and mob kills are added together into one kills figure, the same way
        // profile does.
        plugin.getMessageService().send(sender, "team.kills", Map.of("value", stats.stats().playerKills() + stats.stats().mobKills()));
        plugin.getMessageService().send(sender, "team.deaths", Map.of("value", stats.stats().deaths()));
        plugin.getMessageService().send(sender, "team.blocks", Map.of("value", stats.stats().blocksBroken()));
        return true;
    }

    /**
     * Reports the state of the network service: enabled, connected, server id, and the number of
     * snapshots it holds. The error line is added only when the last error text is non-blank.
     */
    private boolean network(CommandSender sender) {
        if (!allowed(sender, "basicstats.network")) {
            return true;
        }
        var network = plugin.getNetworkService();
        plugin.getMessageService().send(sender, "network.header");
        plugin.getMessageService().send(sender, "network.status", Map.of(
            "enabled", network.isEnabled() ? "enabled" : "disabled",
            "connected", network.isConnected() ? "connected" : "offline",
            "server", network.getServerId(),
            "players", network.getSnapshots().size()
        ));
        if (!network.getLastError().isBlank()) {
            plugin.getMessageService().send(sender, "network.error", Map.of("error", network.getLastError()));
        }
        return true;
    }

    /**
     * Routes season actions. A missing or disabled service sends season.disabled for every action,
     * including the admin ones. No argument means status. Unknown actions send season.usage.
     */
    private boolean season(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.season")) {
            return true;
        }
        com.selsator.basicstats.services.SeasonService service = plugin.getSeasonService();
        if (service == null || !service.isEnabled()) {
            plugin.getMessageService().send(sender, "season.disabled");
            return true;
        }
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            // A blank name or id is shown as "-". The remaining time is formatted even when no
            // season is active, followed by season.no-active.
            com.selsator.basicstats.services.SeasonService.SeasonStatus status = service.getStatus();
            plugin.getMessageService().send(sender, "season.header");
            plugin.getMessageService().send(sender, "season.status", Map.of(
                "name", status.name().isBlank() ? "-" : status.name(),
                "id", status.id().isBlank() ? "-" : status.id(),
                "state", status.active() ? "active" : "inactive",
                "remaining", plugin.getStatsService().formatDuration(status.remainingSeconds())
            ));
            if (!status.active()) {
                plugin.getMessageService().send(sender, "season.no-active");
            }
            return true;
        }
        if (action.equals("top")) {
            String stat = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : service.getDefaultStat();
            // Aliases and underscores are normalised only for the membership check. The stat is
            // passed to getLeaderboard and shown in the header as typed.
            if (!service.getSupportedStats().contains(service.normalizeStat(stat))) {
                plugin.getMessageService().send(sender, "season.unknown-stat", Map.of("stat", stat));
                return true;
            }
            List<com.selsator.basicstats.services.SeasonService.SeasonEntry> entries = service.getLeaderboard(stat);
            if (entries.isEmpty()) {
                plugin.getMessageService().send(sender, "season.top-empty");
                return true;
            }
            plugin.getMessageService().send(sender, "season.top-header", Map.of("stat", stat));
            for (com.selsator.basicstats.services.SeasonService.SeasonEntry entry : entries) {
                plugin.getMessageService().send(sender, "season.top-entry", Map.of(
                    "place", entry.place(),
                    "name", entry.name(),
                    "value", plugin.getStatsService().formatNumber(entry.value())
                ));
            }
            return true;
        }
        if (action.equals("history")) {
            // Past winners arrive as loosely typed maps. place and points go through number, so a
            // missing or non-numeric value shows as 0, and a missing name shows as "Unknown".
            List<Map<?, ?>> winners = service.getLastWinners();
            if (winners.isEmpty()) {
                plugin.getMessageService().send(sender, "season.history-empty");
                return true;
            }
            plugin.getMessageService().send(sender, "season.history-header");
            for (Map<?, ?> winner : winners) {
                Object winnerName = winner.get("name");
                plugin.getMessageService().send(sender, "season.history-entry", Map.of(
                    "place", number(winner.get("place")).intValue(),
                    "name", winnerName == null ? "Unknown" : String.valueOf(winnerName),
                    "points", plugin.getStatsService().formatNumber(number(winner.get("points")).doubleValue())
                ));
            }
            return true;
        }
        // Needs basicstats.season.admin on top of basicstats.season. The layout is: start, one or
        // more name words, then the day count as the last argument.
        if (action.equals("start")) {
            if (!allowed(sender, "basicstats.season.admin")) {
                return true;
            }
            if (args.length < 3) {
                plugin.getMessageService().send(sender, "season.start-usage");
                return true;
            }
            // The last argument is always the day count and every word between is the name. For
            // example, "start Spring Cup 30" gives the name "Spring Cup" and 30 days.
            int days;
            try {
                days = Integer.parseInt(args[args.length - 1]);
            } catch (NumberFormatException exception) {
                plugin.getMessageService().send(sender, "season.invalid-days");
                return true;
            }
            String name = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length - 1)).trim();
            if (name.isBlank()) {
                plugin.getMessageService().send(sender, "season.empty-name");
                return true;
            }
            // Checked after parsing but before the range test, so a non-numeric last argument
            // reports invalid-days even while a season is already running.
            if (service.isActive()) {
                plugin.getMessageService().send(sender, "season.start-active");
                return true;
            }
            // Days must fall within 1 to 365 inclusive. The same invalid-days message covers both
            // a parse failure and a value out of range.
            if (days < 1 || days > 365) {
                plugin.getMessageService().send(sender, "season.invalid-days");
                return true;
            }
            service.startSeason(name, days);
            plugin.getMessageService().send(sender, "season.started", Map.of(
                "name", name,
                "days", days
            ));
            return true;
        }
        // Ending needs "confirm" as the second argument. Without it only the prompt is sent, so a
        // mistyped command never ends a season.
        if (action.equals("end")) {
            if (!allowed(sender, "basicstats.season.admin")) {
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
                // The name is read before endSeason, so the ended message names the season that
                // was just closed.
                String name = service.getStatus().name();
                // endSeason returning false means nothing was ended, and the admin sees
                // no-active-admin instead of a success line.
                if (!service.endSeason()) {
                    plugin.getMessageService().send(sender, "season.no-active-admin");
                    return true;
                }
                plugin.getMessageService().send(sender, "season.ended", Map.of("name", name));
                return true;
            }
            plugin.getMessageService().send(sender, "season.end-confirm");
            return true;
        }
        // Works like end: admin permission, then "confirm" as the second argument, and resetSeason
        // returning false is reported as no active season.
        if (action.equals("reset")) {
            if (!allowed(sender, "basicstats.season.admin")) {
                return true;
            }
            if (args.length >= 2 && args[1].equalsIgnoreCase("confirm")) {
                if (!service.resetSeason()) {
                    plugin.getMessageService().send(sender, "season.no-active-admin");
                    return true;
                }
                plugin.getMessageService().send(sender, "season.reset");
                return true;
            }
            plugin.getMessageService().send(sender, "season.reset-confirm");
            return true;
        }
        plugin.getMessageService().send(sender, "season.usage");
        return true;
    }

    /**
     * Turns loosely typed map values into numbers. Anything that is not a Number, including null,
     * becomes 0.
     */
    private static Number number(Object value) {
        return value instanceof Number number ? number : Integer.valueOf(0);
    }

    /**
     * Shows lifetime playtime in hours for the sender or a named player, formatted with the stats
     * service's number style.
     */
    private boolean playtime(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.playtime")) {
            return true;
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        StatsSnapshot stats = plugin.getStatsService().getStats(target);
        plugin.getMessageService().send(sender, "playtime", Map.of(
            "name", safeName(target),
            "value", plugin.getStatsService().formatNumber(stats.playtimeHours())
        ));
        return true;
    }

    /**
     * Opens the stats inventory menu for the sender. Console gets player-only.
     */
    private boolean menu(CommandSender sender) {
        if (!allowed(sender, "basicstats.menu")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        plugin.getStatsMenu().open(player);
        return true;
    }

    /**
     * Player-only settings. No argument shows mode, layout and options. Otherwise the first
     * argument selects toggle, display, layout or notifications, and anything else prints usage.
     */
    private boolean settings(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.settings")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        if (args.length == 0) {
            plugin.getMessageService().send(sender, "settings.header");
            plugin.getMessageService().send(sender, "settings.mode", Map.of(
                "mode", plugin.getDisplayManager().getMode(player)
            ));
            plugin.getMessageService().send(sender, "settings.layout", Map.of(
                "layout", plugin.getDisplayManager().getLayout(player)
            ));
            // The options lines receive the layout list as a placeholder value joined with ", ",
            // so the language file decides where it appears.
            for (Component line : plugin.getMessageService().list("settings.options", Map.of(
                "layouts", String.join(", ", plugin.getDisplayManager().getAvailableLayouts())
            ))) {
                plugin.getMessageService().send(sender, line);
            }
            plugin.getMessageService().send(sender, "settings.usage");
            return true;
        }

        String option = args[0].toLowerCase(Locale.ROOT);
        // Toggling from "none" restores display.default-mode from the config (sidebar if unset).
        // Any other mode goes to "none". The message reports the mode read back from the display
        // manager afterwards.
        if (option.equals("toggle")) {
            String current = plugin.getDisplayManager().getMode(player);
            if (current.equals("none")) {
                plugin.getDisplayManager().setMode(player, plugin.getConfig().getString("display.default-mode", "sidebar"));
            } else {
                plugin.getDisplayManager().setMode(player, "none");
            }
            plugin.getMessageService().send(sender, "settings.changed", Map.of(
                "mode", plugin.getDisplayManager().getMode(player)
            ));
            return true;
        }
        if (option.equals("display")) {
            // Validates the lowercased argument first and lowercases it again below, so "SIDEBAR"
            // is accepted and stored as "sidebar".
            if (args.length < 2 || !Set.of("sidebar", "actionbar", "bossbar", "none").contains(args[1].toLowerCase(Locale.ROOT))) {
                plugin.getMessageService().send(sender, "settings.usage");
                return true;
            }
            String mode = args[1].toLowerCase(Locale.ROOT);
            plugin.getDisplayManager().setMode(player, mode);
            plugin.getMessageService().send(sender, "settings.changed", Map.of("mode", mode));
            return true;
        }
        if (option.equals("layout")) {
            // Layouts must be one of those the display manager reports. On a miss, the usage
            // message lists them.
            if (args.length < 2 || !plugin.getDisplayManager().getAvailableLayouts().contains(args[1].toLowerCase(Locale.ROOT))) {
                plugin.getMessageService().send(sender, "settings.layout-usage", Map.of(
                    "layouts", String.join(", ", plugin.getDisplayManager().getAvailableLayouts())
                ));
                return true;
            }
            String layout = args[1].toLowerCase(Locale.ROOT);
            plugin.getDisplayManager().setLayout(player, layout);
            plugin.getMessageService().send(sender, "settings.layout-changed", Map.of("layout", layout));
            return true;
        }
        if (option.equals("notifications")) {
            // "settings notifications" alone lists each type with ON or OFF, then the usage line.
            if (args.length == 1) {
                plugin.getMessageService().send(sender, "settings.notifications.header");
                for (Map.Entry<String, Boolean> entry : plugin.getNotificationPreferenceService().getPreferences(player).entrySet()) {
                    plugin.getMessageService().send(sender, "settings.notifications.entry", Map.of(
                        "type", entry.getKey(),
                        "status", entry.getValue() ? "ON" : "OFF"
                    ));
                }
                plugin.getMessageService().send(sender, "settings.notifications.usage");
                return true;
            }
            // Changing a preference needs a type and a value. A fourth or later argument is
            // ignored.
            if (args.length < 3) {
                plugin.getMessageService().send(sender, "settings.notifications.usage");
                return true;
            }
            String type = args[1].toLowerCase(Locale.ROOT);
            if (!plugin.getNotificationPreferenceService().getTypes().contains(type)) {
                plugin.getMessageService().send(sender, "settings.notifications.unknown", Map.of("type", type));
                return true;
            }
            String value = args[2].toLowerCase(Locale.ROOT);
            boolean enabled;
            // toggle reads the stored state and flips it, and on and off set it directly. For
            // example, toggle on an enabled type stores false and reports OFF.
            if (value.equals("toggle")) {
                enabled = !plugin.getNotificationPreferenceService().isEnabled(player, type);
            } else if (value.equals("on") || value.equals("off")) {
                enabled = value.equals("on");
            } else {
                plugin.getMessageService().send(sender, "settings.notifications.usage");
                return true;
            }
            plugin.getNotificationPreferenceService().setEnabled(player, type, enabled);
            plugin.getMessageService().send(sender, "settings.notifications.changed", Map.of(
                "type", type,
                "status", enabled ? "ON" : "OFF"
            ));
            return true;
        }
        plugin.getMessageService().send(sender, "settings.usage");
        return true;
    }

    /**
     * Summary card for the sender or a named player. An online target's snapshot is saved first,
     * so the figures include the current session.
     */
    private boolean profile(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.profile")) {
            return true;
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        if (target.isOnline()) {
            plugin.getStatsService().saveSnapshot(target);
        }
        StatsSnapshot stats = plugin.getStatsService().getStats(target);
        RankService.RankInfo oreRank = plugin.getRankService().getRank(target);
        // A goal counts as complete at a percent of 100 or more, so any value past the target
        // still counts once.
        int completedGoals = 0;
        for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
            if (goal.percent(stats) >= 100) {
                completedGoals++;
            }
        }
        plugin.getMessageService().send(sender, "profile.header", Map.of("name", safeName(target)));
        plugin.getMessageService().send(sender, "profile.ore-rank", Map.of("rank", oreRank.rankName()));
        plugin.getMessageService().send(sender, "profile.ore-rank-score", Map.of(
            "score", oreRank.score(),
            "max", oreRank.maxScore()
        ));
        plugin.getMessageService().send(sender, "profile.playtime", Map.of("value", plugin.getStatsService().formatNumber(stats.playtimeHours())));
        plugin.getMessageService().send(sender, "profile.kills", Map.of("value", stats.playerKills() + stats.mobKills()));
        plugin.getMessageService().send(sender, "profile.deaths", Map.of("value", stats.deaths()));
        plugin.getMessageService().send(sender, "profile.goals", Map.of(
            "completed", completedGoals,
            "total", plugin.getGoalService().getGoals().size()
        ));
        return true;
    }

    private int rank(OfflinePlayer target, String stat) {
        double targetValue = plugin.getStatsService().getStats(target).value(stat);
        int rank = 1;
        for (DataStore.StoredSnapshot snapshot : plugin.getLeaderboardSnapshots().values()) {
            if (snapshot.uuid().equals(target.getUniqueId())) {
                continue;
            }
            if (snapshot.stats().value(stat) > targetValue) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Usage is: player, type, confirm. The target must be online, found by exact name through
     * getPlayerExact, and without the literal "confirm" only a confirmation prompt is sent.
     */
    private boolean reset(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.reset")) {
            return true;
        }
        if (args.length < 3) {
            plugin.getMessageService().send(sender, "reset.usage");
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.getMessageService().send(sender, "reset.player-online", Map.of("name", args[0]));
            return true;
        }
        // The type is not validated before the confirmation prompt, so an unknown type is reported
        // only once "confirm" is given.
        String type = args[1].toLowerCase(Locale.ROOT);
        if (!args[2].equalsIgnoreCase("confirm")) {
            plugin.getMessageService().send(sender, "reset.confirm", Map.of("name", target.getName(), "type", type));
            return true;
        }
        try {
            // daily and weekly clear only that period. all clears lifetime stats and both periods.
            // A supported key clears a single statistic. Anything else is reported as unknown.
            if (type.equals("daily") || type.equals("weekly")) {
                plugin.getPeriodStatsService().reset(target, type);
            } else if (type.equals("all")) {
                plugin.getStatsService().resetAll(target);
                plugin.getPeriodStatsService().reset(target, "daily");
                plugin.getPeriodStatsService().reset(target, "weekly");
            } else if (RESET_KEYS.contains(type)) {
                plugin.getStatsService().resetStatistic(target, type);
            } else {
                plugin.getMessageService().send(sender, "reset.unknown", Map.of("type", type));
                return true;
            }
        } catch (IllegalArgumentException exception) {
            plugin.getMessageService().send(sender, "reset.unknown", Map.of("type", type));
            return true;
        }
        // The snapshot is refreshed and the data store saved right away, so the reset persists
        // even if the server stops before the next save.
        plugin.getStatsService().saveSnapshot(target);
        plugin.getDataStore().save();
        plugin.getMessageService().send(sender, "reset.done", Map.of("name", target.getName(), "type", type));
        return true;
    }

    /**
     * Runs a backup immediately (passing true) and then reports done once backupNow returns.
     */
    private boolean backup(CommandSender sender) {
        if (!allowed(sender, "basicstats.backup")) {
            return true;
        }
        plugin.getBackupService().backupNow(true);
        plugin.getMessageService().send(sender, "backup.done");
        return true;
    }

    /**
     * Form: import vanilla [player] [confirm], with the name and confirm in either order. Without
     * confirm only a preview is shown. At most three arguments are accepted.
     */
    private boolean importVanilla(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.import")) {
            return true;
        }
        if (args.length < 1 || !args[0].equalsIgnoreCase("vanilla") || args.length > 3) {
            plugin.getMessageService().send(sender, "import.usage");
            return true;
        }

        String playerName = null;
        boolean confirm = false;
        // Collects at most one "confirm" and at most one name. For example, "vanilla confirm
        // somePlayer" and "vanilla somePlayer confirm" are the same, while two names or two
        // confirms print usage.
        for (int index = 1; index < args.length; index++) {
            if (args[index].equalsIgnoreCase("confirm")) {
                if (confirm) {
                    plugin.getMessageService().send(sender, "import.usage");
                    return true;
                }
                confirm = true;
            } else if (playerName == null) {
                playerName = args[index];
            } else {
                plugin.getMessageService().send(sender, "import.usage");
                return true;
            }
        }

        OfflinePlayer target = null;
        if (playerName != null) {
            target = Bukkit.getOfflinePlayer(playerName);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                plugin.getMessageService().send(sender, "general.player-not-found", Map.of("name", playerName));
                return true;
            }
        }

        // A null UUID asks the importer to cover every player it can scan.
        UUID targetUuid = target == null ? null : target.getUniqueId();
        // The preview runs even when confirming, so a confirmed import with zero candidates stops
        // before changing anything.
        var report = plugin.getVanillaStatsImporter().preview(targetUuid);
        // The suggested command is rebuilt in canonical order, with the name before confirm,
        // whatever order the user typed.
        String command = "/basicstats import vanilla" + (playerName == null ? "" : " " + playerName) + " confirm";
        if (!confirm) {
            // Zero scanned players means no source data was found at all, which is reported
            // differently from "nothing new to import".
            if (report.scannedPlayers() == 0) {
                plugin.getMessageService().send(sender, "import.no-data");
                return true;
            }
            plugin.getMessageService().send(sender, "import.preview", Map.of(
                "scanned", report.scannedPlayers(),
                "candidates", report.candidates(),
                "already", report.alreadyImported(),
                "protected", report.protectedCounters()
            ));
            plugin.getMessageService().send(sender, "import.values", importValues(report));
            plugin.getMessageService().send(sender, "import.confirm", Map.of("command", command));
            return true;
        }

        if (report.candidates() == 0) {
            plugin.getMessageService().send(sender, "import.nothing");
            return true;
        }
        // importNow does the actual merge. The done message reports processed players and
        // protected counters from its own result, not from the preview.
        var imported = plugin.getVanillaStatsImporter().importNow(targetUuid);
        plugin.getMessageService().send(sender, "import.done", Map.of(
            "players", imported.processedPlayers(),
            "protected", imported.protectedCounters()
        ));
        plugin.getMessageService().send(sender, "import.values", importValues(imported));
        return true;
    }

    /**
     * Shared placeholder values for preview and result. The damage counters are divided by 100.0
     * for display. For example, 2550 shows as 25.5.
     */
    private Map<String, Object> importValues(com.selsator.basicstats.services.VanillaStatsImporter.ImportReport report) {
        return Map.of(
            "blocks_broken", report.blocksBroken(),
            "items_crafted", report.itemsCrafted(),
            "damage_dealt", report.damageDealt() / 100.0D,
            "damage_taken", report.damageTaken() / 100.0D
        );
    }

    /**
     * Shows when the sender or a named player first joined. The plugin's own record is preferred,
     * and Bukkit's first-played time is the fallback.
     */
    private boolean firstJoin(CommandSender sender, String[] args) {
        if (!allowed(sender, "basicstats.firstjoin")) {
            return true;
        }
        OfflinePlayer target = target(sender, args);
        if (target == null) {
            return true;
        }
        long timestamp = plugin.getDataStore().getFirstJoin(target.getUniqueId());
        // 0 from the data store means no stored value. If Bukkit's time is also not positive, "-"
        // is shown instead of a date.
        if (timestamp == 0L) {
            timestamp = target.getFirstPlayed();
        }
        String value = timestamp <= 0L ? "-" : plugin.getStatsService().formatDate(timestamp);
        plugin.getMessageService().send(sender, "firstjoin", Map.of("name", safeName(target), "value", value));
        return true;
    }

    /**
     * Names are sorted by String order, which is case-sensitive, so "Zed" comes before "alex". An
     * empty server shows count 0 and "-".
     */
    private boolean online(CommandSender sender) {
        if (!allowed(sender, "basicstats.online")) {
            return true;
        }
        List<String> names = Bukkit.getOnlinePlayers().stream()
            .map(Player::getName)
            .sorted()
            .collect(Collectors.toList());
        plugin.getMessageService().send(sender, "online", Map.of(
            "count", names.size(),
            "names", names.isEmpty() ? "-" : String.join(", ", names)
        ));
        return true;
    }

    /**
     * Reloads through the plugin, then sends a fixed list of reloaded areas. The list is text here
     * and does not come from the reload itself.
     */
    private boolean reload(CommandSender sender) {
        if (!allowed(sender, "basicstats.reload")) {
            return true;
        }
        plugin.reloadPlugin();
        plugin.getMessageService().send(sender, "general.reloaded");
        plugin.getMessageService().send(
            sender,
            "general.reload-details",
            Map.of("areas", "config, messages, displays, ranks, backups, dashboard and Explorer push")
        );
        return true;
    }

    /**
     * The privacy branch is checked before the basicstats.explorer permission, so players without
     * that permission can still view and change their own choice. The admin forms check the
     * permission inside explorerPrivacy.
     */
    private boolean explorer(CommandSender sender, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("privacy")) {
            return explorerPrivacy(sender, java.util.Arrays.copyOfRange(args, 1, args.length));
        }
        if (!allowed(sender, "basicstats.explorer")) {
            return true;
        }
        // Apart from privacy, exactly one argument is accepted, and it must be claim, status or
        // diagnose, in any case.
        if (args.length != 1
            || (!args[0].equalsIgnoreCase("claim")
            && !args[0].equalsIgnoreCase("status")
            && !args[0].equalsIgnoreCase("diagnose"))) {
            plugin.getMessageService().send(sender, "explorer.usage");
            return true;
        }
        PublicExplorerPushService service = plugin.getPublicExplorerPushService();
        // diagnose is routed before the enabled check, so it also reports on a stopped or missing
        // push service.
        if (args[0].equalsIgnoreCase("diagnose")) {
            return explorerDiagnose(sender, service);
        }
        if (service == null || !service.isEnabled()) {
            plugin.getMessageService().send(sender, "explorer.disabled");
            return true;
        }
        if (args[0].equalsIgnoreCase("claim")) {
            String claimUrl = service.getClaimUrl();
            // A blank claim URL means no public address is configured yet, or the server is already claimed.
            if (claimUrl.isBlank() && !service.getStatus().pairing().equals("claimed")) {
                plugin.getMessageService().send(sender, "explorer.claim-needs-address");
                return true;
            }
            // The link line is skipped when the URL is blank, which at this point means the server
            // is already claimed. The code line then says "already claimed" for any pairing other
            // than pending.
            if (!claimUrl.isBlank()) plugin.getMessageService().send(sender, "explorer.claim-link", Map.of("link", claimUrl));
            plugin.getMessageService().send(sender, "explorer.claim-code", Map.of(
                "code", service.getStatus().pairing().equals("pending") ? "shown in the claim link" : "already claimed"
            ));
            return true;
        }
        PublicExplorerPushService.Status status = service.getStatus();
        // Times are read from one status snapshot. A non-positive value means never or not
        // scheduled, and the wait time is clamped at zero like the backup countdown in debug.
        String last = status.lastSuccessfulUploadAt() <= 0L ? "never"
            : plugin.getStatsService().formatDate(status.lastSuccessfulUploadAt());
        String next = status.nextUploadAtMillis() <= 0L ? "not scheduled"
            : plugin.getStatsService().formatDuration(Math.max(0L, (status.nextUploadAtMillis() - System.currentTimeMillis()) / 1000L));
        plugin.getMessageService().send(sender, "explorer.status-header");
        // An HTTP status of 0 is shown as "not sent", meaning no upload response has been recorded
        // yet.
        plugin.getMessageService().send(sender, "explorer.status", Map.of(
            "enabled", status.enabled() ? "enabled" : "disabled",
            "address", status.publicAddress().isBlank() ? "not configured" : status.publicAddress(),
            "pairing", status.pairing(),
            "last", last,
            "http", status.lastHttpStatus() == 0 ? "not sent" : status.lastHttpStatus(),
            "next", next,
            "interval", status.intervalSeconds(),
            "jitter", status.jitterSeconds(),
            "result", status.lastResult()
        ));
        return true;
    }

    /**
     * Builds a preview payload when possible, asks the service for diagnostics, scores them,
     * prints each section with hints, and finally triggers an endpoint probe while the service is
     * running.
     */
    private boolean explorerDiagnose(CommandSender sender, PublicExplorerPushService service) {
        if (service == null) {
            plugin.getMessageService().send(sender, "explorer.diagnose-unavailable");
            return true;
        }

        String payload = null;
        // The payload is built only for a running service when the web API service exists. A
        // RuntimeException while building leaves it null, and getDiagnostics then receives null
        // instead of the command failing.
        if (service.isEnabled() && plugin.getPublicWebApiService() != null) {
            try {
                payload = plugin.getPublicWebApiService().createSnapshotJson(
                    service.getStatus().publicAddress(),
                    "explorer-push"
                );
            } catch (RuntimeException ignored) {
                payload = null;
            }
        }

        com.selsator.basicstats.publicapi.PublicExplorerPushService.Diagnostics diagnostics = service.getDiagnostics(payload);
        // Each grouped check adds at most one count. For example, an invalid endpoint plus invalid
        // credentials is 1 error, and an invalid address plus a payload that is too large adds a
        // second. At most 2 errors and 3 warnings are possible.
        int errors = 0;
        int warnings = 0;
        if (!diagnostics.serviceRunning()) {
            warnings++;
        }
        if (!diagnostics.endpointValid() || !diagnostics.credentialsValid()) {
            errors++;
        }
        if (!diagnostics.addressValid() || !diagnostics.snapshotReady() || !diagnostics.payloadWithinLimit()) {
            errors++;
        }
        if (!diagnostics.quotaAvailable()) {
            warnings++;
        }
        if (diagnostics.pairing().equals("pending") || diagnostics.pairing().equals("unconfigured")) {
            warnings++;
        }
        // Any error gives ERROR. Otherwise any warning gives WARNINGS, and only a clean run shows
        // OK.
        String health = errors > 0 ? "ERROR" : warnings > 0 ? "WARNINGS" : "OK";
        plugin.getMessageService().send(sender, "explorer.diagnose-header");
        plugin.getMessageService().send(sender, "explorer.diagnose-summary", Map.of(
            "status", health,
            "errors", errors,
            "warnings", warnings
        ));
        plugin.getMessageService().send(sender, "explorer.diagnose-service", Map.of(
            "service", diagnostics.serviceRunning() ? "running" : "stopped",
            "endpoint", diagnostics.endpointValid() ? "valid" : "invalid",
            "address", diagnostics.addressValid() ? "valid" : "missing or invalid"
        ));
        plugin.getMessageService().send(sender, "explorer.diagnose-pairing", Map.of(
            "pairing", diagnostics.pairing(),
            "credentials", diagnostics.credentialsValid() ? "ready" : "invalid"
        ));
        // The limit shown is the service's MAX_PAYLOAD_BYTES, the same limit payloadWithinLimit is
        // checked against.
        plugin.getMessageService().send(sender, "explorer.diagnose-snapshot", Map.of(
            "state", diagnostics.snapshotReady() ? "ready" : "unavailable",
            "size", diagnostics.snapshotBytes(),
            "limit", PublicExplorerPushService.MAX_PAYLOAD_BYTES,
            "payload", diagnostics.payloadWithinLimit() ? "within limit" : "too large"
        ));
        plugin.getMessageService().send(sender, "explorer.diagnose-quota", Map.of(
            "count", diagnostics.uploadsToday(),
            "limit", diagnostics.uploadLimit(),
            "state", diagnostics.quotaAvailable() ? "available" : "daily limit reached"
        ));
        // Same "never" and clamped countdown rules as the status view, read from the diagnostics
        // object.
        String last = diagnostics.lastSuccessfulUploadAt() <= 0L ? "never"
            : plugin.getStatsService().formatDate(diagnostics.lastSuccessfulUploadAt());
        plugin.getMessageService().send(sender, "explorer.diagnose-last", Map.of(
            "last", last,
            "http", diagnostics.lastHttpStatus() == 0 ? "not sent" : diagnostics.lastHttpStatus(),
            "result", diagnostics.lastResult()
        ));
        String next = diagnostics.nextUploadAtMillis() <= 0L ? "not scheduled"
            : plugin.getStatsService().formatDuration(Math.max(0L, (diagnostics.nextUploadAtMillis() - System.currentTimeMillis()) / 1000L));
        plugin.getMessageService().send(sender, "explorer.diagnose-schedule", Map.of(
            "next", next,
            "configured", diagnostics.configuredIntervalSeconds(),
            "effective", diagnostics.effectiveIntervalSeconds(),
            "jitter", diagnostics.jitterSeconds()
        ));

        // Plain-text hints follow the failed checks. The pairing hint appears for every state
        // other than "claimed", including pending and unconfigured.
        if (!diagnostics.serviceRunning()) {
            plugin.getMessageService().send(sender, "explorer.diagnose-issue", Map.of(
                "detail", "Enable explorer-push.enabled and reload BasicStats."
            ));
        }
        if (!diagnostics.addressValid()) {
            plugin.getMessageService().send(sender, "explorer.diagnose-issue", Map.of(
                "detail", "Set explorer-push.public-address to host or host:port without http://."
            ));
        }
        if (!diagnostics.pairing().equals("claimed")) {
            plugin.getMessageService().send(sender, "explorer.diagnose-issue", Map.of(
                "detail", "Run /basicstats explorer claim after configuring the public address."
            ));
        }
        if (!diagnostics.snapshotReady() || !diagnostics.payloadWithinLimit()) {
            plugin.getMessageService().send(sender, "explorer.diagnose-issue", Map.of(
                "detail", "The public snapshot could not be built within the configured size limit."
            ));
        }
        plugin.getMessageService().send(sender, "explorer.diagnose-safe");

        // The endpoint line is sent from the callback whenever probeEndpoint invokes it, after the
        // probing notice. A stopped service gets a fixed "not tested" line instead.
        if (diagnostics.serviceRunning()) {
            plugin.getMessageService().send(sender, "explorer.diagnose-probing");
            service.probeEndpoint(probe -> plugin.getMessageService().send(sender, "explorer.diagnose-endpoint", Map.of(
                "state", probe.reachable() ? "reachable" : "unreachable",
                "http", probe.httpStatus() == 0 ? "no response" : probe.httpStatus(),
                "result", probe.result()
            )));
        } else {
            plugin.getMessageService().send(sender, "explorer.diagnose-endpoint", Map.of(
                "state", "not tested",
                "http", "-",
                "result", "push disabled"
            ));
        }
        return true;
    }

    /**
     * Handles privacy choices. A missing or inactive privacy service refuses every form. The
     * own-choice forms need a player sender. reset with a name, or a bare name, needs
     * basicstats.explorer.
     */
    private boolean explorerPrivacy(CommandSender sender, String[] args) {
        if (plugin.getExplorerPrivacyService() == null || !plugin.getExplorerPrivacyService().isActive()) {
            plugin.getMessageService().send(sender, "explorer.privacy-disabled");
            return true;
        }
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageService().send(sender, "general.player-only");
                return true;
            }
            plugin.getMessageService().send(sender, "explorer.privacy-status", Map.of(
                "state", plugin.getExplorerPrivacyService().stateLabel(plugin.getExplorerPrivacyService().getDecision(player.getUniqueId()))
            ));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("yes") || action.equals("no")) {
            // yes and no take no further argument. With one argument the failure can only be a
            // console sender, so player-only is sent. With more arguments usage is sent.
            if (args.length != 1 || !(sender instanceof Player player)) {
                plugin.getMessageService().send(sender, args.length == 1 ? "general.player-only" : "explorer.privacy-usage");
                return true;
            }
            boolean allowed = action.equals("yes");
            plugin.getExplorerPrivacyService().setDecision(player, allowed);
            // The state is read back from the service after setting it, so the message shows the
            // stored decision.
            plugin.getMessageService().send(sender, "explorer.privacy-updated", Map.of(
                "state", plugin.getExplorerPrivacyService().stateLabel(plugin.getExplorerPrivacyService().getDecision(player.getUniqueId()))
            ));
            return true;
        }
        if (action.equals("reset") && args.length == 1) {
            if (!(sender instanceof Player player)) {
                plugin.getMessageService().send(sender, "general.player-only");
                return true;
            }
            plugin.getExplorerPrivacyService().resetDecision(player.getUniqueId());
            plugin.getMessageService().send(sender, "explorer.privacy-reset");
            return true;
        }
        // "reset <name>" clears another player's decision. It is told apart from the own-reset
        // form only by argument count.
        if (action.equals("reset") && args.length == 2) {
            if (!allowed(sender, "basicstats.explorer")) {
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                plugin.getMessageService().send(sender, "general.player-not-found", Map.of("name", args[1]));
                return true;
            }
            plugin.getExplorerPrivacyService().resetDecision(target.getUniqueId());
            plugin.getMessageService().send(sender, "explorer.privacy-admin-reset", Map.of(
                "name", safeName(target)
            ));
            return true;
        }
        // Any other single word is treated as a player name to look up. The keywords are matched
        // above, so a player whose name is yes, no or reset cannot be queried this way.
        if (args.length == 1) {
            if (!allowed(sender, "basicstats.explorer")) {
                return true;
            }
            OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                plugin.getMessageService().send(sender, "general.player-not-found", Map.of("name", args[0]));
                return true;
            }
            plugin.getMessageService().send(sender, "explorer.privacy-admin-status", Map.of(
                "name", safeName(target),
                "state", plugin.getExplorerPrivacyService().stateLabel(plugin.getExplorerPrivacyService().getDecision(target.getUniqueId()))
            ));
            return true;
        }
        plugin.getMessageService().send(sender, "explorer.privacy-usage");
        return true;
    }

    /**
     * Setup needs a player who is both op and holds basicstats.setup. Failing either sends the
     * setup-specific denial, not the general one.
     */
    private boolean setup(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageService().send(sender, "general.player-only");
            return true;
        }
        if (!player.isOp() || !player.hasPermission("basicstats.setup")) {
            plugin.getMessageService().send(sender, "setup.no-permission");
            return true;
        }
        plugin.getSetupMenu().open(player);
        return true;
    }

    /**
     * "setup" is routed first. Otherwise only no argument or "token" is accepted. Players need op
     * and the manage permission, while console senders need only the permission.
     */
    private boolean dashboard(CommandSender sender, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("setup")) {
            return dashboardSetup(sender, args);
        }
        if (args.length > 1 || (args.length == 1 && !args[0].equalsIgnoreCase("token"))) {
            plugin.getMessageService().send(sender, "dashboard.usage");
            return true;
        }
        if (sender instanceof Player player && (!player.isOp() || !player.hasPermission("basicstats.dashboard.manage"))) {
            plugin.getMessageService().send(sender, "dashboard.no-permission");
            return true;
        }
        if (!(sender instanceof Player) && !sender.hasPermission("basicstats.dashboard.manage")) {
            plugin.getMessageService().send(sender, "dashboard.no-permission");
            return true;
        }
        // A disabled dashboard and an unconfigured access mode get different messages, in that
        // order, so the admin knows whether to enable it or run setup.
        if (plugin.getDashboardService() == null || !plugin.getDashboardService().isEnabled()) {
            plugin.getMessageService().send(sender, "dashboard.disabled");
            return true;
        }
        if (!plugin.getDashboardService().isAccessConfigured()) {
            plugin.getMessageService().send(sender, "dashboard.setup-required");
            return true;
        }
        // A token is issued for both forms. The bare form also sends the browser link. The minutes
        // placeholder is the fixed value 15 written here.
        String token = plugin.getDashboardService().issueAdminToken();
        if (args.length == 0) {
            String link = plugin.getDashboardService().getBrowserAddress();
            plugin.getMessageService().send(sender, "dashboard.link-issued", Map.of("link", link));
            plugin.getMessageService().send(sender, "dashboard.token-issued", Map.of("minutes", 15, "token", token));
            plugin.getMessageService().send(sender, "dashboard.token-use");
            return true;
        }
        plugin.getMessageService().send(sender, "dashboard.token-issued", Map.of("minutes", 15, "token", token));
        plugin.getMessageService().send(sender, "dashboard.token-use");
        return true;
    }

    /**
     * Configures dashboard access and then issues a first token. It needs only the manage
     * permission, with no op check. Forms: setup local, or setup hosted <address> [port], two to
     * four arguments in all.
     */
    private boolean dashboardSetup(CommandSender sender, String[] args) {
        if (!sender.hasPermission("basicstats.dashboard.manage")) {
            plugin.getMessageService().send(sender, "dashboard.no-permission");
            return true;
        }
        if (args.length < 2 || args.length > 4) {
            plugin.getMessageService().send(sender, "dashboard.setup-usage");
            return true;
        }
        String mode = args[1].toLowerCase(Locale.ROOT);
        String error;
        if (mode.equals("local")) {
            // local takes no extra arguments, so "setup local x" prints usage rather than ignoring
            // x.
            if (args.length != 2) {
                plugin.getMessageService().send(sender, "dashboard.setup-usage");
                return true;
            }
            error = plugin.getDashboardService() == null
                ? "The dashboard service is not available yet."
                : plugin.getDashboardService().configureLocalAccess();
        } else if (mode.equals("hosted")) {
            if (args.length < 3) {
                plugin.getMessageService().send(sender, "dashboard.setup-usage");
                return true;
            }
            // The port is optional and stays null when omitted. For example, "setup hosted
            // <address> 8443" passes 8443, and a non-numeric port stops with invalid-port.
            Integer port = null;
            if (args.length == 4) {
                try {
                    port = Integer.parseInt(args[3]);
                } catch (NumberFormatException exception) {
                    plugin.getMessageService().send(sender, "dashboard.invalid-port");
                    return true;
                }
            }
            error = plugin.getDashboardService() == null
                ? "The dashboard service is not available yet."
                : plugin.getDashboardService().configureHostedAccess(args[2], port);
        } else {
            plugin.getMessageService().send(sender, "dashboard.setup-usage");
            return true;
        }
        // A non-blank error string from the service means configuration failed, and it is shown as
        // given. Null or blank means success.
        if (error != null && !error.isBlank()) {
            plugin.getMessageService().send(sender, "dashboard.setup-error", Map.of("error", error));
            return true;
        }
        // Checked again after configuring, since success does not prove the HTTP server is running
        // with access set. Without this check no token would be issued against a stopped service.
        if (plugin.getDashboardService() == null
            || !plugin.getDashboardService().isEnabled()
            || !plugin.getDashboardService().isAccessConfigured()) {
            plugin.getMessageService().send(sender, "dashboard.setup-not-running");
            return true;
        }
        String token = plugin.getDashboardService().issueAdminToken();
        String link = plugin.getDashboardService().getBrowserAddress();
        plugin.getMessageService().send(sender, "dashboard.setup-complete", Map.of("mode", mode, "link", link));
        plugin.getMessageService().send(sender, "dashboard.token-issued", Map.of("minutes", 15, "token", token));
        plugin.getMessageService().send(sender, "dashboard.token-use");
        return true;
    }

    /**
     * Sends a full stat block under one message section. For example, section "weekly" uses
     * weekly.header and weekly.deaths. The rank lines always use the lifetime rank from the rank
     * service, even for daily and weekly sections.
     */
    private void sendStats(CommandSender sender, OfflinePlayer target, StatsSnapshot stats, String section) {
        plugin.getMessageService().send(sender, section + ".header", Map.of("name", safeName(target)));
        RankService.RankInfo rank = plugin.getRankService().getRank(target);
        plugin.getMessageService().send(sender, section + ".rank", Map.of("value", rank.rankName()));
        plugin.getMessageService().send(sender, section + ".rank-score", Map.of(
            "score", rank.score(),
            "max", rank.maxScore(),
            "progress", rank.progressPercent()
        ));
        // Counters are passed as raw values, while distance, playtime and damage go through
        // formatNumber.
        sendStat(sender, section, "deaths", stats.deaths());
        sendStat(sender, section, "player-kills", stats.playerKills());
        sendStat(sender, section, "mob-kills", stats.mobKills());
        sendStat(sender, section, "jumps", stats.jumps());
        sendStat(sender, section, "walked-km", plugin.getStatsService().formatNumber(stats.walkedKm()));
        sendStat(sender, section, "playtime-hours", plugin.getStatsService().formatNumber(stats.playtimeHours()));
        sendStat(sender, section, "blocks-broken", stats.blocksBroken());
        sendStat(sender, section, "blocks-placed", stats.blocksPlaced());
        sendStat(sender, section, "items-crafted", stats.itemsCrafted());
        sendStat(sender, section, "damage-dealt", plugin.getStatsService().formatNumber(stats.damageDealt()));
        sendStat(sender, section, "damage-taken", plugin.getStatsService().formatNumber(stats.damageTaken()));
    }

    /**
     * Builds the key from the section and stat name, so each stat row needs its own entry in the
     * language file for every section.
     */
    private void sendStat(CommandSender sender, String section, String stat, Object value) {
        plugin.getMessageService().send(sender, section + "." + stat, Map.of("value", value));
    }

    /**
     * Formats one stat by key for compare rows, using the stats service's number style.
     */
    private String formatStat(StatsSnapshot stats, String stat) {
        return plugin.getStatsService().formatNumber(stats.value(stat));
    }

    /**
     * rank has no stored value, so it is computed live from the rank service. Every other stat is
     * read from the stored snapshot.
     */
    private double leaderboardValue(DataStore.StoredSnapshot snapshot, String stat) {
        if (stat.equals("rank")) {
            return plugin.getRankService().getRank(Bukkit.getOfflinePlayer(snapshot.uuid())).score();
        }
        return snapshot.stats().value(stat);
    }

    /**
     * rank falls back to the lifetime score. Other stats are read from the period stats service
     * for that player and period.
     */
    private double leaderboardPeriodValue(DataStore.StoredSnapshot snapshot, String stat, String period) {
        if (stat.equals("rank")) {
            return leaderboardValue(snapshot, stat);
        }
        return plugin.getPeriodStatsService().get(Bukkit.getOfflinePlayer(snapshot.uuid()), period).value(stat);
    }

    /**
     * Looks up a translated label and falls back to the key itself. For example, "jumps" is shown
     * as is when the language file has no label for it.
     */
    private String statLabel(String stat) {
        return plugin.getMessageService().raw("menu.leaderboard.stats." + stat, stat);
    }

    /**
     * Resolves the subject of a command. With no argument, the sender if it is a player. With a
     * name, it requires basicstats.stats.others and a known player. null means the refusal was
     * already sent, and further arguments are ignored.
     */
    private OfflinePlayer target(CommandSender sender, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                return player;
            }
            plugin.getMessageService().send(sender, "general.player-only");
            return null;
        }
        if (!allowed(sender, "basicstats.stats.others")) {
            return null;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageService().send(sender, "general.player-not-found", Map.of("name", args[0]));
            return null;
        }
        return target;
    }

    /**
     * Every displayed name goes through the plugin's display-name lookup, so player names are
     * formatted the same way in every handler.
     */
    private String safeName(OfflinePlayer player) {
        return plugin.getPlayerDisplayName(player);
    }

    /**
     * Sends the no-permission message naming the missing node, so callers just return when this is
     * false.
     */
    private boolean allowed(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        plugin.getMessageService().send(sender, "general.no-permission", Map.of("permission", permission));
        return false;
    }

    /**
     * Suggests values by position. Each typed argument is lowercased and compared as a prefix.
     * Fixed keyword lists are lowercase, and player names are lowercased on both sides so that
     * matching ignores case.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
        // The first argument completes from SUBCOMMANDS. For example, "se" gives session,
        // settings, setup and season in list order.
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("display")) {
            return List.of("sidebar", "actionbar", "bossbar", "none").stream()
                .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("topstats") || args[0].equalsIgnoreCase("top"))) {
            return plugin.getLeaderboardStats().stream()
                .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("topstats") || args[0].equalsIgnoreCase("top"))) {
            return List.of("lifetime", "daily", "weekly").stream()
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("settings")) {
            return List.of("display", "toggle", "layout", "notifications").stream()
                .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("dashboard")) {
            return List.of("setup", "token").stream()
                .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("dashboard") && args[1].equalsIgnoreCase("setup")) {
            return List.of("local", "hosted").stream()
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("explorer")) {
            return List.of("claim", "status", "diagnose", "privacy").stream()
                .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("season")) {
            return List.of("status", "top", "history", "start", "end", "reset").stream()
                .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("season") && args[1].equalsIgnoreCase("top")) {
            // Season stats are offered from the same list that season top checks typed stats
            // against.
            return plugin.getSeasonService().getSupportedStats().stream()
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("season")
            && (args[1].equalsIgnoreCase("end") || args[1].equalsIgnoreCase("reset"))) {
            return List.of("confirm");
        }
        // Mixes the privacy keywords with online player names. distinct drops a name that equals a
        // keyword, and the whole list is sorted.
        if (args.length == 3 && args[0].equalsIgnoreCase("explorer") && args[1].equalsIgnoreCase("privacy")) {
            List<String> suggestions = new java.util.ArrayList<>(List.of("yes", "no", "reset"));
            suggestions.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
            return suggestions.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                .distinct()
                .sorted()
                .toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("explorer")
            && args[1].equalsIgnoreCase("privacy") && args[2].equalsIgnoreCase("reset")) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[3].toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("compare")) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        }
        // Offers list and details together with online player names, mirroring how rank reads its
        // first argument.
        if (args.length == 2 && args[0].equalsIgnoreCase("rank")) {
            return java.util.stream.Stream.concat(
                    List.of("list", "details").stream(),
                    Bukkit.getOnlinePlayers().stream().map(Player::getName))
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        }
        // Offers online players for these subcommands. For reset this matches its rule that the
        // target must be online.
        if (args.length == 2 && (args[0].equalsIgnoreCase("streak")
            || args[0].equalsIgnoreCase("team")
            || args[0].equalsIgnoreCase("reset")
            || args[0].equalsIgnoreCase("achievements"))) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("display")) {
            return List.of("sidebar", "actionbar", "bossbar", "none").stream()
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("layout")) {
            return plugin.getDisplayManager().getAvailableLayouts().stream()
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notifications")) {
            return plugin.getNotificationPreferenceService().getTypes().stream()
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("settings") && args[1].equalsIgnoreCase("notifications")) {
            return List.of("on", "off", "toggle").stream()
                .filter(value -> value.startsWith(args[3].toLowerCase(Locale.ROOT)))
                .toList();
        }
        // Offers every single statistic key together with daily, weekly and all, the same set
        // reset accepts.
        if (args.length == 3 && args[0].equalsIgnoreCase("reset")) {
            return java.util.stream.Stream.concat(RESET_KEYS.stream(), List.of("daily", "weekly", "all").stream())
                .filter(value -> value.startsWith(args[2].toLowerCase(Locale.ROOT)))
                .toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("reset")) {
            return List.of("confirm");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            return List.of("vanilla");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("import") && args[1].equalsIgnoreCase("vanilla")) {
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(args[2].toLowerCase(Locale.ROOT)))
                .sorted()
                .toList();
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("import") && args[1].equalsIgnoreCase("vanilla")) {
            return List.of("confirm");
        }
        // An empty list means no suggestions. Bukkit would fill in player names only if null were
        // returned.
        return List.of();
    }
}
