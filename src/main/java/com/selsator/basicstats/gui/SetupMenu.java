package com.selsator.basicstats.gui;

import com.selsator.basicstats.Main;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Admin menu with one switch per module that /basicstats debug checks. A click flips the value in
 * config.yml, saves it and reloads the plug-in, so the module follows at once. Operator status and
 * basicstats.setup are checked again on every click, as /basicstats setup checks them.
 */
public final class SetupMenu implements Listener {
    /**
     * The switches in slot order from slot 9, with the default each service reads when the path is
     * missing.
     */
    private static final List<Switch> SWITCHES = List.of(
            new Switch("dashboard", "dashboard.enabled", false),
            new Switch("backups", "backups.enabled", true),
            new Switch("ranks", "ranks.enabled", true),
            new Switch("streaks", "streaks.enabled", true),
            new Switch("achievements", "achievements.enabled", true),
            new Switch("teams", "teams.enabled", true),
            new Switch("network", "network.enabled", false),
            new Switch("discord", "notifications.discord.enabled", false),
            new Switch("explorer-push", "explorer-push.enabled", false)
    );
    private static final int FIRST_SLOT = 9;

    private final Main plugin;

    public SetupMenu(Main plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        Holder holder = new Holder();
        holder.inventory = Bukkit.createInventory(holder, 27, text("setup.title", Map.of()));
        for (int i = 0; i < SWITCHES.size(); i++) {
            holder.inventory.setItem(FIRST_SLOT + i, switchItem(SWITCHES.get(i)));
        }
        player.openInventory(holder.inventory);
    }

    /**
     * Runs once on the first tick after enable. Each online operator with basicstats.setup gets a
     * clickable line that runs /basicstats setup.
     */
    public void notifyOnlineAdmins() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!allowed(player)) continue;
            plugin.getMessageService().sendClickableCommand(player, plugin.message("setup.admin-notice", Map.of()),
                    "/basicstats setup", plugin.getMessageService().raw("setup.admin-notice-hover", "/basicstats setup"));
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int index = event.getRawSlot() - FIRST_SLOT;
        if (index < 0 || index >= SWITCHES.size()) return;
        // Rights may have been taken away while the menu was open.
        if (!allowed(player)) {
            plugin.getMessageService().send(player, "setup.no-permission");
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
            return;
        }
        Switch module = SWITCHES.get(index);
        boolean enabled = !value(module);
        plugin.getConfig().set(module.path(), enabled);
        // Saved before the reload, because reloadPlugin re-reads config.yml from disk.
        plugin.saveConfig();
        plugin.reloadPlugin();
        event.getInventory().setItem(event.getRawSlot(), switchItem(module));
        plugin.getMessageService().send(player, enabled ? "setup.enabled" : "setup.disabled", Map.of("module", label(module)));
        // Turning Discord on sends one test message, so the admin sees at once whether the webhook works.
        if (enabled && module.name().equals("discord")) {
            boolean queued = plugin.getDashboardService().queueWebhookTest();
            plugin.getMessageService().send(player, queued ? "setup.discord-test-queued" : "setup.discord-test-not-queued");
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    private ItemStack switchItem(Switch module) {
        boolean enabled = value(module);
        return StatsMenu.item(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                text(enabled ? "setup.switch-on" : "setup.switch-off", Map.of("module", label(module))),
                List.of(text("setup.switch-lore", Map.of("path", module.path()))));
    }

    private boolean value(Switch module) {
        return plugin.getConfig().getBoolean(module.path(), module.fallback());
    }

    private String label(Switch module) {
        return plugin.getMessageService().raw("setup.modules." + module.name(), module.name());
    }

    private String text(String key, Map<String, ?> values) {
        return plugin.getMessageService().legacy(plugin.message(key, values));
    }

    /**
     * The same gate as /basicstats setup: operator status and the permission together.
     */
    private static boolean allowed(Player player) {
        return player.isOp() && player.hasPermission("basicstats.setup");
    }

    private record Switch(String name, String path, boolean fallback) {
    }

    /**
     * Marks an inventory as this menu. The menu is recognised by its holder, not by its title.
     */
    private static final class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
