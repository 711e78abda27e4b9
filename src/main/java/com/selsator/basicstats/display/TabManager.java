/*
 * Periodically rebuilds each online player's tab-list header, footer and, when rank display is on,
 * their list name from config templates filled with that player's placeholder values. start
 * registers the quit listener and a repeating sync task, and stop unregisters and cancels both and
 * empties the per-player frame cache, so start can be called again safely. Each update compares
 * the freshly rendered strings with the last frame stored for that player and sends only what
 * changed; refreshPlayer runs the same update on demand.
 */
package com.selsator.basicstats.display;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.libs.adventure.adventure.text.Component;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class TabManager implements Listener {
    private final Main plugin;
    private int taskId = -1;
    private int intervalTicks;
    /**
     * Last header, footer and list name sent to each player, used to skip repeated sends; emptied
     * on stop and per player on quit.
     */
    private final Map<UUID, TabFrame> frames = new HashMap<>();

    public TabManager(Main plugin) {
        this.plugin = plugin;
        loadSettings();
    }

    public void loadSettings() {
        intervalTicks = Math.max(20, plugin.getConfig().getInt("tab.update-interval-ticks", 100));
    }

    public void start() {
        stop();
        if (!plugin.getConfig().getBoolean("tab.enabled", true)) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First run after one tick, then every intervalTicks, which loadSettings clamps to at
        // least 20 (one second).
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, this::updateAll, 1L, intervalTicks);
    }

    public void stop() {
        HandlerList.unregisterAll(this);
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        frames.clear();
    }

    /**
     * A player who rejoins starts with an empty tab list, so their frame is dropped on quit.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        frames.remove(event.getPlayer().getUniqueId());
    }

    private void updateAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayer(player);
        }
    }

    public void refreshPlayer(Player player) {
        if (player != null && player.isOnline() && plugin.getConfig().getBoolean("tab.enabled", true)) {
            updatePlayer(player);
        }
    }

    private void updatePlayer(Player player) {
        Map<String, String> values = plugin.placeholders(player);
        TabFrame previous = frames.get(player.getUniqueId());
        boolean showRank = plugin.getConfig().getBoolean("tab.show-rank", true);
        String footerTemplate = plugin.getConfig().getString("tab.footer", "<gray>Uptime: <uptime></gray>");
        Component footer = plugin.getMessageService().render(footerTemplate, values);
        // Appends the rank line only when the footer template has no rank tag of its own, e.g. the
        // default "<gray>Uptime: <uptime></gray>" gets " | " plus the tab.rank-line message.
        if (showRank && !footerTemplate.contains("<rank")) {
            footer = footer
                .append(Component.text(" | "))
                .append(plugin.getMessageService().component("tab.rank-line", values));
        }
        String playerName = null;
        if (showRank) {
            playerName = plugin.getMessageService().legacy(plugin.getMessageService().render(
                plugin.getConfig().getString("tab.player-name", "<aqua>[<rank>]</aqua> <white><name></white>"),
                values
            ));
        }
        String header = plugin.getMessageService().legacy(plugin.getMessageService().render(
            plugin.getConfig().getString("tab.header", "<gold><bold>BasicStats</bold></gold>"),
            values
        ));
        String footerText = plugin.getMessageService().legacy(footer);
        if (previous == null
            || !header.equals(previous.header())
            || !footerText.equals(previous.footer())) {
            player.setPlayerListHeaderFooter(header, footerText);
        }
        // When rank display was turned off after a ranked name was sent, the list name is reset
        // once to the plain display name; the stored frame then holds a null name, so this does
        // not repeat.
        if (playerName != null
            && (previous == null || !playerName.equals(previous.playerName()))) {
            player.setPlayerListName(playerName);
        } else if (!showRank && previous != null && previous.playerName() != null) {
            player.setPlayerListName(plugin.getPlayerDisplayName(player));
        }
        frames.put(player.getUniqueId(), new TabFrame(header, footerText, playerName));
    }

    private record TabFrame(String header, String footer, String playerName) {}
}
