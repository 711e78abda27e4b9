package com.selsator.basicstats.display;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.libs.adventure.adventure.text.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public final class DisplayManager implements Listener {
    private final Main plugin;
    private final Map<UUID, DisplayState> states = new HashMap<>();
    private int taskId = -1;
    private int intervalTicks;
    private boolean defaultEnabled;
    private String defaultMode;
    private String defaultLayout;

    public DisplayManager(Main plugin) {
        this.plugin = plugin;
        loadSettings();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void loadSettings() {
        intervalTicks = Math.max(20, plugin.getConfig().getInt("display.update-interval-ticks", 40));
        defaultEnabled = plugin.getConfig().getBoolean("display.default-enabled", plugin.getConfig().getBoolean("sidebar.default-enabled", false));
        defaultMode = normalizeMode(plugin.getConfig().getString("display.default-mode", "sidebar"));
        defaultLayout = normalizeLayout(plugin.getConfig().getString("display.default-layout", "default"));
    }

    public void start() {
        stopTask();
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, intervalTicks, intervalTicks);
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadPlayer(player);
        }
    }

    public void reload() {
        stopTask();
        for (DisplayState state : states.values()) {
            hide(state);
        }
        loadSettings();
        start();
    }

    public void disable() {
        stopTask();
        for (DisplayState state : states.values()) {
            hide(state);
        }
        states.clear();
    }

    public boolean toggleSidebar(Player player) {
        DisplayState state = state(player);
        if (state.enabled && "sidebar".equals(state.mode)) {
            setEnabled(player, false);
            return false;
        }
        setMode(player, "sidebar");
        setEnabled(player, true);
        return true;
    }

    public boolean toggle(Player player) {
        DisplayState state = state(player);
        setEnabled(player, !state.enabled);
        return state.enabled;
    }

    public void setMode(Player player, String mode) {
        String normalized = normalizeMode(mode);
        if (normalized.equals("none")) {
            DisplayState state = state(player);
            state.mode = "none";
            plugin.getDataStore().setDisplayMode(player.getUniqueId(), "none");
            setEnabled(player, false);
            return;
        }
        DisplayState state = state(player);
        hide(state);
        state.mode = normalized;
        state.enabled = true;
        state.originalScoreboard = null;
        plugin.getDataStore().setDisplayMode(player.getUniqueId(), normalized);
        plugin.getDataStore().setDisplayEnabled(player.getUniqueId(), true);
        show(state);
    }

    public void setEnabled(Player player, boolean enabled) {
        DisplayState state = state(player);
        state.enabled = enabled;
        plugin.getDataStore().setDisplayEnabled(player.getUniqueId(), enabled);
        if (enabled) {
            show(state);
        } else {
            hide(state);
        }
    }

    public String getMode(Player player) {
        return state(player).mode;
    }

    public boolean isEnabled(Player player) {
        return state(player).enabled;
    }

    public String getLayout(Player player) {
        return state(player).layout;
    }

    public List<String> getAvailableLayouts() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("display.layouts");
        if (section == null || section.getKeys(false).isEmpty()) {
            return List.of("default");
        }
        return section.getKeys(false).stream()
            .sorted()
            .toList();
    }

    public void setLayout(Player player, String layout) {
        String normalized = normalizeLayout(layout);
        DisplayState state = state(player);
        state.layout = normalized;
        plugin.getDataStore().setDisplayLayout(player.getUniqueId(), normalized);
    }

    private void loadPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        DisplayState state = states.computeIfAbsent(uuid, ignored -> new DisplayState(player));
        state.mode = normalizeMode(plugin.getDataStore().getDisplayMode(uuid, defaultMode));
        state.layout = normalizeLayout(plugin.getDataStore().getDisplayLayout(uuid, defaultLayout));
        boolean enabled = plugin.getDataStore().hasDisplayPreference(uuid)
            ? plugin.getDataStore().isDisplayEnabled(uuid, defaultEnabled)
            : defaultEnabled;
        state.enabled = enabled;
        if (enabled) {
            show(state);
        }
    }

    private DisplayState state(Player player) {
        return states.computeIfAbsent(player.getUniqueId(), ignored -> {
            DisplayState state = new DisplayState(player);
            state.mode = normalizeMode(plugin.getDataStore().getDisplayMode(player.getUniqueId(), defaultMode));
            state.layout = normalizeLayout(plugin.getDataStore().getDisplayLayout(player.getUniqueId(), defaultLayout));
            state.enabled = plugin.getDataStore().isDisplayEnabled(player.getUniqueId(), defaultEnabled);
            return state;
        });
    }

    private void show(DisplayState state) {
        Player player = state.player();
        if (!player.isOnline()) {
            return;
        }
        if ("sidebar".equals(state.mode)) {
            if (state.scoreboard == null) {
                state.originalScoreboard = player.getScoreboard();
                state.scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
                state.objective = state.scoreboard.registerNewObjective(
                    "basicstats_sidebar",
                    Criteria.DUMMY,
                    plugin.getMessageService().legacy(
                        plugin.getMessageService().render(
                            plugin.getConfig().getString("display.sidebar-title", "<gold>BasicStats</gold>"),
                            plugin.placeholders(player)
                        )
                    )
                );
                state.objective.setDisplaySlot(DisplaySlot.SIDEBAR);
                if (plugin.getDeathsTablistManager() != null) {
                    plugin.getDeathsTablistManager().install(state.scoreboard);
                }
            }
            if (player.getScoreboard() != state.scoreboard) {
                player.setScoreboard(state.scoreboard);
            }
        } else if ("bossbar".equals(state.mode)) {
            if (state.bossBar == null) {
                state.bossBar = Bukkit.createBossBar("BasicStats", barColor(), barStyle());
                state.bossBar.setProgress(1.0D);
            }
            if (!state.bossBar.getPlayers().contains(player)) {
                state.bossBar.addPlayer(player);
            }
        }
    }

    private void hide(DisplayState state) {
        Player player = state.player();
        if (state.bossBar != null) {
            state.bossBar.removeAll();
            state.bossBar = null;
        }
        if (state.scoreboard != null && player.isOnline() && player.getScoreboard() == state.scoreboard) {
            player.setScoreboard(state.originalScoreboard == null ? Bukkit.getScoreboardManager().getMainScoreboard() : state.originalScoreboard);
        }
        state.scoreboard = null;
        state.objective = null;
        state.originalScoreboard = null;
        state.entries.clear();
        state.sidebarSignature = null;
        state.actionbarText = null;
        state.bossbarTitle = null;
    }

    private void tick() {
        for (DisplayState state : new ArrayList<>(states.values())) {
            if (!state.enabled || !state.player().isOnline()) {
                continue;
            }
            show(state);
            Map<String, String> values = plugin.placeholders(state.player());
            switch (state.mode) {
                case "sidebar" -> updateSidebar(state, values);
                case "actionbar" -> updateActionbar(state, values);
                case "bossbar" -> updateBossBar(state, values);
                case "none" -> {}
            }
        }
    }

    private void updateActionbar(DisplayState state, Map<String, String> values) {
        String text = plugin.getMessageService().legacy(
            plugin.getMessageService().render(actionbarTemplate(state.layout), values)
        );
        // Re-sent on every refresh, even unchanged, because the client fades an action bar after about 3 s.
        state.player().spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
        state.actionbarText = text;
    }

    private void updateSidebar(DisplayState state, Map<String, String> values) {
        if (state.objective == null || state.scoreboard == null) {
            return;
        }
        if (state.player().getScoreboard() != state.scoreboard) {
            return;
        }
        List<String> lines = layoutLines(state.layout);
        if (lines.isEmpty()) {
            lines = plugin.getMessageService().rawList("display.sidebar-lines");
        }
        if (lines.isEmpty()) {
            lines = List.of(
                "<gray><name></gray>",
                "<dark_gray>----------------</dark_gray>",
                "<red>Deaths: <white><deaths>",
                "<green>Player kills: <white><player_kills>",
                "<yellow>Mob kills: <white><mob_kills>",
                "<aqua>Playtime: <white><playtime_hours> h",
                "<gray>Online: <white><online>"
            );
        }
        List<String> renderedEntries = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            Component component = plugin.getMessageService().render(lines.get(index), values);
            String line = plugin.getMessageService().legacy(component);
            // Invisible color-code suffix keeps identical lines distinct as scoreboard entries
            String entry = line + ChatColor.RESET + "§" + Integer.toHexString(index);
            renderedEntries.add(entry);
        }
        String signature = String.join("\u0000", renderedEntries);
        if (signature.equals(state.sidebarSignature)) {
            return;
        }
        for (String entry : state.entries) {
            state.scoreboard.resetScores(entry);
        }
        state.entries.clear();
        for (int index = 0; index < renderedEntries.size(); index++) {
            String entry = renderedEntries.get(index);
            state.entries.add(entry);
            state.objective.getScore(entry).setScore(renderedEntries.size() - index);
        }
        state.sidebarSignature = signature;
    }

    private void updateBossBar(DisplayState state, Map<String, String> values) {
        if (state.bossBar == null) {
            return;
        }
        Component component = plugin.getMessageService().render(bossbarTemplate(state.layout), values);
        String title = plugin.getMessageService().legacy(component);
        if (!title.equals(state.bossbarTitle)) {
            state.bossBar.setTitle(title);
            state.bossbarTitle = title;
        }
    }

    private List<String> layoutLines(String layout) {
        List<String> lines = plugin.getConfig().getStringList("display.layouts." + layout + ".sidebar-lines");
        if (lines.isEmpty()) {
            lines = plugin.getConfig().getStringList("display.sidebar-lines");
        }
        if (lines.isEmpty()) {
            lines = plugin.getMessageService().rawList("display.sidebar-lines");
        }
        if (lines.isEmpty()) {
            lines = List.of(
                "<gray><name></gray>",
                "<dark_gray>----------------</dark_gray>",
                "<aqua>Rank: <white><rank>",
                "<yellow>Rank points: <white><rank_score>",
                "<red>Deaths: <white><deaths>",
                "<green>Player kills: <white><player_kills>",
                "<aqua>Playtime: <white><playtime_hours> h",
                "<gray>Online: <white><online>"
            );
        }
        if (plugin.getConfig().getBoolean("display.show-rank", true)
            && lines.stream().noneMatch(line -> line.contains("<rank"))) {
            lines = new ArrayList<>(lines);
            lines.add(Math.min(2, lines.size()), "<aqua>Rank: <white><rank> <dark_gray>(<rank_progress>%)</dark_gray>");
        }
        return lines;
    }

    private String actionbarTemplate(String layout) {
        String template = plugin.getConfig().getString("display.layouts." + layout + ".actionbar", null);
        if (template == null || template.isBlank()) {
            template = plugin.getConfig().getString("display.actionbar", "<gray>Deaths: <deaths></gray>");
        }
        if (plugin.getConfig().getBoolean("display.show-rank", true)
            && !template.contains("<rank")) {
            template += " <dark_gray>|</dark_gray> <aqua>Rank: <white><rank>";
        }
        return template;
    }

    private String bossbarTemplate(String layout) {
        String template = plugin.getConfig().getString("display.layouts." + layout + ".bossbar-title", null);
        if (template == null || template.isBlank()) {
            template = plugin.getConfig().getString("display.bossbar-title", "<gold><name></gold>");
        }
        if (plugin.getConfig().getBoolean("display.show-rank", true)
            && !template.contains("<rank")) {
            template += " <dark_gray>|</dark_gray> <aqua><rank> <gray>(<rank_progress>%)</gray>";
        }
        return template;
    }

    private BarColor barColor() {
        try {
            return BarColor.valueOf(plugin.getConfig().getString("display.bossbar.color", "BLUE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return BarColor.BLUE;
        }
    }

    private BarStyle barStyle() {
        try {
            return BarStyle.valueOf(plugin.getConfig().getString("display.bossbar.style", "SEGMENTED_10").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return BarStyle.SEGMENTED_10;
        }
    }

    private String normalizeMode(String mode) {
        if (mode == null) {
            return "sidebar";
        }
        return switch (mode.toLowerCase(Locale.ROOT)) {
            case "sidebar", "actionbar", "bossbar", "none" -> mode.toLowerCase(Locale.ROOT);
            default -> "sidebar";
        };
    }

    private String normalizeLayout(String layout) {
        String normalized = layout == null ? defaultLayout : layout.toLowerCase(Locale.ROOT);
        return getAvailableLayouts().contains(normalized) ? normalized : "default";
    }

    private void stopTask() {
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        loadPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        DisplayState state = states.remove(event.getPlayer().getUniqueId());
        if (state != null) {
            hide(state);
        }
    }

    private static final class DisplayState {
        private final Player player;
        private String mode = "sidebar";
        private String layout = "default";
        private boolean enabled;
        private Scoreboard originalScoreboard;
        private Scoreboard scoreboard;
        private Objective objective;
        private BossBar bossBar;
        private final Set<String> entries = new HashSet<>();
        private String sidebarSignature;
        private String actionbarText;
        private String bossbarTitle;

        private DisplayState(Player player) {
            this.player = player;
        }

        private Player player() {
            return player;
        }
    }
}
