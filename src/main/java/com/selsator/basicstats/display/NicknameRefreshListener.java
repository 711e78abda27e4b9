/*
 * Watches typed commands for nick or nickname, with or without a namespace prefix, and one tick
 * later asks the plugin to refresh the displays that show that player's name.
 */
package com.selsator.basicstats.display;

import com.selsator.basicstats.Main;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class NicknameRefreshListener implements Listener {
    private final Main plugin;

    public NicknameRefreshListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onNicknameCommand(PlayerCommandPreprocessEvent event) {
        String raw = event.getMessage();
        if (raw == null || raw.length() < 2 || raw.charAt(0) != '/') {
            return;
        }
        String root = raw.substring(1).trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // Strips a namespace prefix, so "plugin:nick" becomes "nick".
        int colon = root.lastIndexOf(':');
        if (colon >= 0) {
            root = root.substring(colon + 1);
        }
        if (!root.equals("nick") && !root.equals("nickname")) {
            return;
        }
        // The command itself runs after this event, so the one-tick delay lets the refresh see the
        // new name.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.refreshNameDependentDisplays(event.getPlayer()), 1L);
    }
}
