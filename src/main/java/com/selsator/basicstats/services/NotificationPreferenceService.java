/*
 * Keeps config defaults for five player notification types and resolves each player's choice
 * through the data store, falling back to those defaults. Type names are lowercased, with
 * underscores turned into hyphens, before any lookup.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class NotificationPreferenceService {
    private static final List<String> TYPES = List.of("rank", "goal", "achievement", "streak", "record");
    private final Main plugin;
    private final Map<String, Boolean> defaults = new LinkedHashMap<>();

    public NotificationPreferenceService(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        defaults.clear();
        for (String type : TYPES) {
            // Each default comes from notifications.player.<type> and is true when missing. reload
            // must run again after the config changes.
            defaults.put(type, plugin.getConfig().getBoolean("notifications.player." + type, true));
        }
    }

    public List<String> getTypes() {
        return TYPES;
    }

    public boolean isEnabled(Player player, String type) {
        return isEnabled(player.getUniqueId(), type);
    }

    public boolean isEnabled(UUID uuid, String type) {
        String normalized = normalize(type);
        // Unknown types are not rejected here: they are looked up in the data store with true as
        // the default.
        return plugin.getDataStore().getNotificationPreference(
                uuid, normalized, defaults.getOrDefault(normalized, true));
    }

    public void setEnabled(Player player, String type, boolean enabled) {
        String normalized = normalize(type);
        // Only writes reject unknown types, so nothing outside TYPES is ever stored.
        if (!defaults.containsKey(normalized)) {
            throw new IllegalArgumentException("Unknown notification type: " + type);
        }
        plugin.getDataStore().setNotificationPreference(player.getUniqueId(), normalized, enabled);
    }

    public Map<String, Boolean> getPreferences(Player player) {
        // LinkedHashMap keeps the order of TYPES for display.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String type : TYPES) {
            result.put(type, isEnabled(player, type));
        }
        return result;
    }

    private static String normalize(String type) {
        return type == null ? "" : type.toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
