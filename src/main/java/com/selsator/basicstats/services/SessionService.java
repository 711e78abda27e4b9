/*
 * Records when each online player logged in, keyed by UUID, so a session length can be read as the
 * seconds since login. Join stores or overwrites the time and quit removes it. Players already
 * online when the service is built get the construction time, so their sessions count from then.
 */
package com.selsator.basicstats.services;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class SessionService implements Listener {
    private final Map<UUID, Instant> loginTimes = new HashMap<>();

    public SessionService(Plugin plugin) {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            loginTimes.put(player.getUniqueId(), Instant.now());
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        loginTimes.put(event.getPlayer().getUniqueId(), Instant.now());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        loginTimes.remove(event.getPlayer().getUniqueId());
    }

    public long getSeconds(UUID uuid) {
        Instant login = loginTimes.get(uuid);
        // An unknown or logged-out player gives 0, and a negative span is clamped to 0.
        return login == null ? 0L : Math.max(0L, Duration.between(login, Instant.now()).toSeconds());
    }

    public int getActiveCount() {
        // Counts the players currently tracked, which are those with a login time and no quit
        // since.
        return loginTimes.size();
    }

    public String getPretty(UUID uuid, StatsService statsService) {
        return statsService.formatDuration(getSeconds(uuid));
    }
}
