/*
 * Records each player death as an entry in a per-player history kept by the data store, newest
 * first and capped at maxEntries. The constructor registers the service as a listener, so onDeath
 * runs on each player death. It captures the death message, world and block coordinates, then
 * hands the read-modify-save of the stored list to a scheduler task that prepends the new entry
 * and trims the tail. getDeaths returns an unmodifiable snapshot of whatever the store holds.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathLogService implements Listener {
    private final Main plugin;
    private final DataStore dataStore;
    /**
     * Not final, because setMaxEntries can change it at runtime. Both writers clamp it to at least
     * 1, so trimming always keeps the newest entry.
     */
    private int maxEntries;

    public DeathLogService(Main plugin, DataStore dataStore, int maxEntries) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        this.maxEntries = Math.max(1, maxEntries);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = Math.max(1, maxEntries);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        String cause = event.getDeathMessage();
        // A null or blank death message falls back to the configured "deathlog.unknown-cause"
        // text.
        String deathCause = cause == null || cause.isBlank()
            ? plugin.getMessageService().raw("deathlog.unknown-cause", "Unknown cause")
            : cause;
        Location location = event.getEntity().getLocation();
        // A location without a world object is logged under the name "world".
        String world = location.getWorld() == null ? "world" : location.getWorld().getName();
        UUID uuid = event.getEntity().getUniqueId();
        // The list update runs later as a scheduled task. The new entry is inserted at index 0 so
        // the stored list stays newest first.
        Bukkit.getScheduler().runTask(plugin, () -> {
            List<DeathEntry> entries = new ArrayList<>(dataStore.getDeaths(uuid));
            entries.add(0, new DeathEntry(
                System.currentTimeMillis(),
                // The victim's name is replaced only as a whole word, not inside other names or words.
                deathCause.replaceAll("\\b" + Pattern.quote(event.getEntity().getName()) + "\\b",
                    Matcher.quoteReplacement(plugin.getMessageService().raw("deathlog.self-name", "You"))),
                world,
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                plugin.getRankService().getLastDeathLoss(uuid)
            ));
            if (entries.size() > maxEntries) {
                // Example: with maxEntries 5 and five stored deaths, the sixth death makes six
                // entries and subList(0, 5) drops the oldest. Wrapping in a new ArrayList detaches
                // the result from the full list.
                entries = new ArrayList<>(entries.subList(0, maxEntries));
            }
            dataStore.saveDeaths(uuid, entries);
        });
    }

    public List<DeathEntry> getDeaths(UUID uuid) {
        // Callers get an unmodifiable snapshot; changes to the history go through onDeath.
        return List.copyOf(dataStore.getDeaths(uuid));
    }

    /**
     * timestamp is in epoch milliseconds; x, y and z are block coordinates.
     */
    public record DeathEntry(long timestamp, String cause, String world, int x, int y, int z, int rankPointsLost) {}
}
