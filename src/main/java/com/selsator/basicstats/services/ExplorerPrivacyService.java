/*
 * Records whether each player allows their public display name in Explorer leaderboards, storing a
 * yes/no choice and a sanitized name through the plugin's data store. The feature is active only
 * when both the explorer push flag and the consent flag are on, and setDecision and resetDecision
 * return false otherwise. On join, an undecided player is asked one tick later with a message and
 * two clickable command lines, and a delayed task stores "no" if nothing was decided by then.
 * pendingTimeouts holds the scheduler IDs of those tasks so a decision, a reset, stop, or a reload
 * that deactivates the feature can cancel them.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.libs.adventure.adventure.text.Component;
import com.selsator.basicstats.libs.adventure.adventure.text.format.NamedTextColor;
import com.selsator.basicstats.publicapi.PublicWebApiService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class ExplorerPrivacyService implements Listener {

    /**
     * UNDECIDED stands for no stored value at all, that is a null from the data store.
     */
    public enum Decision {
        YES,
        NO,
        UNDECIDED
    }

    private final Main plugin;
    /**
     * Player ID to the Bukkit task ID of that player's pending timeout; an entry also stops
     * askIfNeeded from sending the question twice.
     */
    private final Map<UUID, Integer> pendingTimeouts = new HashMap<>();

    public ExplorerPrivacyService(Main plugin) {
        this.plugin = plugin;
    }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Pending prompts are only dropped when the reloaded config switched the feature off; while it
     * stays active, running timeouts keep going.
     */
    public void reload() {
        if (!isActive()) {
            cancelPendingPrompts();
        }
    }

    public void stop() {
        cancelPendingPrompts();
    }

    public boolean isActive() {
        // The explorer push flag defaults to false, so consent handling is off unless it is set
        // explicitly, while the consent flag defaults to on.
        return plugin.getConfig().getBoolean("explorer-push.enabled", false)
                && plugin.getConfig().getBoolean("privacy.explorer-name-consent.enabled", true);
    }

    public boolean shouldAskOnFirstJoin() {
        return isActive() && plugin.getConfig().getBoolean("privacy.explorer-name-consent.ask-on-first-join", true);
    }

    public Decision getDecision(UUID playerId) {
        Boolean stored = plugin.getDataStore().getExplorerNameConsent(playerId);
        if (stored == null) return Decision.UNDECIDED;
        return stored ? Decision.YES : Decision.NO;
    }

    public String getStoredPublicName(UUID playerId) {
        return PublicWebApiService.sanitizePublicName(plugin.getDataStore().getExplorerPublicName(playerId));
    }

    /**
     * YES alone is not enough: if the stored name is blank after sanitizing, the player is treated
     * as not consenting.
     */
    public boolean isNameConsentGranted(UUID playerId) {
        return isActive()
                && getDecision(playerId) == Decision.YES
                && !getStoredPublicName(playerId).isBlank();
    }

    public boolean setDecision(Player player, boolean consent) {
        if (!isActive() || player == null) return false;

        // The name is captured from the display name at the moment of consent; declining stores an
        // empty name.
        String publicName = consent
                ? PublicWebApiService.sanitizePublicName(plugin.getPlainPlayerDisplayName(player))
                : "";

        plugin.getDataStore().setExplorerNameConsent(player.getUniqueId(), consent, publicName);
        // Removing the map entry also lets a later prompt pass the containsKey check in
        // askIfNeeded.
        cancelPendingPrompt(player.getUniqueId());
        return true;
    }

    public boolean resetDecision(UUID playerId) {
        if (!isActive()) return false;
        plugin.getDataStore().clearExplorerNameConsent(playerId);
        cancelPendingPrompt(playerId);
        return true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // These checks only avoid scheduling needless work; askIfNeeded repeats them because the
        // config, the decision or the player's online state can change before the next tick.
        if (!shouldAskOnFirstJoin()) return;
        if (plugin.getDataStore().getExplorerNameConsent(event.getPlayer().getUniqueId()) != null) return;
        Bukkit.getScheduler().runTask(plugin, () -> askIfNeeded(event.getPlayer()));
    }

    private void askIfNeeded(Player player) {
        if (player == null || !player.isOnline() || !shouldAskOnFirstJoin()) return;
        if (plugin.getDataStore().getExplorerNameConsent(player.getUniqueId()) != null) return;
        // A question that is still waiting for its timeout is not sent again.
        if (pendingTimeouts.containsKey(player.getUniqueId())) return;

        plugin.getMessageService().send(player, "explorer.privacy-question");

        // Any language other than "en" gets the German labels.
        boolean english = "en".equalsIgnoreCase(plugin.getConfig().getString("language", "de"));
        String yesLabel = english ? "[Yes, show]" : "[Ja, anzeigen]";
        String noLabel = english ? "[No, stay anonymous]" : "[Nein, anonym bleiben]";
        String yesHover = english ? "Allow your saved public display name in Explorer leaderboards." : "Erlaube deinen gespeicherten öffentlichen Anzeigenamen in Explorer-Ranglisten.";
        String noHover = english ? "Keep your Explorer leaderboard entry anonymous." : "Halte deinen Explorer-Ranglisteneintrag anonym.";

        plugin.getMessageService().sendClickableCommand(
                player,
                Component.text(yesLabel, NamedTextColor.GREEN),
                "/basicstats explorer privacy yes",
                yesHover
        );
        plugin.getMessageService().sendClickableCommand(
                player,
                Component.text(noLabel, NamedTextColor.GRAY),
                "/basicstats explorer privacy no",
                noHover
        );

        // Seconds times 20 ticks, clamped to 20..72000 ticks (one second to one hour): the default
        // 60 gives 1200 ticks, 0 gives 20, and 7200 gives 144000, which is cut to 72000.
        long timeoutTicks = Math.max(20L, Math.min(72000L, plugin.getConfig().getLong("privacy.explorer-name-consent.timeout-seconds", 60L) * 20L));
        int taskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The entry is removed before the active check, so the map is cleaned even when the
            // feature was turned off meanwhile.
            pendingTimeouts.remove(player.getUniqueId());
            if (!isActive()) return;
            // Only still undecided players are set to NO, so a choice made before the timeout
            // fired is never overwritten.
            if (plugin.getDataStore().getExplorerNameConsent(player.getUniqueId()) == null) {
                plugin.getDataStore().setExplorerNameConsent(player.getUniqueId(), false, "");
            }
        }, timeoutTicks).getTaskId();

        pendingTimeouts.put(player.getUniqueId(), taskId);
    }

    private void cancelPendingPrompt(UUID playerId) {
        Integer task = pendingTimeouts.remove(playerId);
        if (task != null) Bukkit.getScheduler().cancelTask(task);
    }

    private void cancelPendingPrompts() {
        // Every pending task is cancelled first, then the map is emptied in one step.
        pendingTimeouts.values().forEach(Bukkit.getScheduler()::cancelTask);
        pendingTimeouts.clear();
    }

    /**
     * UNDECIDED is labelled anonymous, matching isNameConsentGranted, which treats it as no
     * consent.
     */
    public String stateLabel(Decision decision) {
        boolean english = "en".equalsIgnoreCase(plugin.getConfig().getString("language", "de"));
        return switch (decision) {
            case YES -> english ? "name shown" : "Name wird angezeigt";
            case NO -> english ? "anonymous" : "anonym";
            case UNDECIDED -> english ? "not decided (anonymous)" : "nicht entschieden (anonym)";
        };
    }
}
