/*
 * Builds a read-only 54-slot stats inventory for one player and handles clicks on it. open creates
 * the holder, then fill reads stats, rank, leaderboard, streak, goals and achievements from the
 * plugin's services once and places them as named items, so the view is a snapshot taken at
 * opening. Only two slots react to clicks: the display switch changes the player's display mode
 * and redraws its own item, and the close button shuts the menu on the next tick. Every label goes
 * through the message service, and the static item helper is shared with SetupMenu.
 */
package com.selsator.basicstats.gui;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;
import com.selsator.basicstats.services.AchievementService;
import com.selsator.basicstats.services.DataStore;
import com.selsator.basicstats.services.GoalService;
import com.selsator.basicstats.services.RankService;
import com.selsator.basicstats.services.StreakService;

import java.util.ArrayList;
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
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The player's own stats in one 54-slot inventory: a profile head, one item per stat, rank, streak,
 * goals, a preview of the default leaderboard, achievements and a button that switches the stats
 * display. Every click and drag in it is cancelled; the buttons act only through the services.
 */
public final class StatsMenu implements Listener {
    /**
     * Icons in StatsSnapshot.supportedKeys() order. They fill slots 10-16 and 19-22.
     */
    private static final List<Material> STAT_ICONS = List.of(
            Material.SKELETON_SKULL, Material.DIAMOND_SWORD, Material.ZOMBIE_HEAD, Material.ARROW,
            Material.COMPASS, Material.CLOCK, Material.DIAMOND_PICKAXE, Material.COBBLESTONE,
            Material.CHEST, Material.IRON_SWORD, Material.TOTEM_OF_UNDYING
    );
    /**
     * Both rank items stay empty while ranks are disabled.
     */
    private static final int RANK_SLOT = 28;
    private static final int NEXT_RANK_SLOT = 29;
    private static final int LEADERBOARD_SLOT = 31;
    /**
     * The streak item stays empty while streaks are disabled.
     */
    private static final int STREAK_SLOT = 33;
    private static final int GOALS_SLOT = 34;
    /**
     * Achievements fill the fifth row, so at most nine are shown.
     */
    private static final int ACHIEVEMENT_SLOT = 36;
    /**
     * The display switch and the close button sit in the bottom row.
     */
    private static final int DISPLAY_SLOT = 49;
    private static final int CLOSE_SLOT = 53;

    private final Main plugin;

    public StatsMenu(Main plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        // The holder exists before the inventory because createInventory takes it; the inventory
        // is stored back so getInventory can return it.
        Holder holder = new Holder();
        holder.inventory = Bukkit.createInventory(holder, 54, text("menu.title", Map.of("player", plugin.getPlayerDisplayName(player))));
        fill(holder.inventory, player);
        player.openInventory(holder.inventory);
    }

    private void fill(Inventory inventory, Player player) {
        // One snapshot feeds the stat items, goals and achievement progress, so they all agree.
        StatsSnapshot stats = plugin.getStatsService().getStats(player);
        String name = plugin.getPlayerDisplayName(player);
        inventory.setItem(4, item(Material.PLAYER_HEAD, text("menu.profile", Map.of("player", name)), lines("menu.profile-lore", Map.of(
                "session", plugin.getSessionService().getPretty(player.getUniqueId(), plugin.getStatsService()),
                "achievements", plugin.getAchievementService().completedCount(player),
                "total", plugin.getAchievementService().getAchievements().size()
        ))));

        List<String> keys = StatsSnapshot.supportedKeys();
        // i < 7 gives slots 10-16; from i = 7 on the slot is 12 + i, so i = 7 lands on 19 and i =
        // 10 on 22, skipping slots 17 and 18.
        for (int i = 0; i < keys.size(); i++) {
            // Seven stats in the second row, the other four in the third.
            inventory.setItem(i < 7 ? 10 + i : 12 + i, item(STAT_ICONS.get(i), text("menu.stat", Map.of(
                    "label", label(keys.get(i)),
                    "value", plugin.getStatsService().formatNumber(stats.value(keys.get(i)))
            )), List.of()));
        }

        RankService rankService = plugin.getRankService();
        if (rankService.isEnabled()) {
            RankService.RankInfo rank = rankService.getRank(player);
            inventory.setItem(RANK_SLOT, item(rank.material(), text("menu.rank", Map.of("rank", rank.rankName())), lines("menu.rank-lore", Map.of(
                    "score", rank.score(), "max", rank.maxScore(), "progress", rank.progressPercent(),
                    "next", rank.nextRankName(), "points", rank.pointsToNext()
            ))));
            // The next stage on the ladder, or the last one at the top rank.
            List<RankService.RankStage> stages = rankService.getRankStages();
            // stageIndex + 1 is capped at the last index: with five stages, a player at index 4
            // sees stage 4 again.
            RankService.RankStage next = stages.get(Math.min(stages.size() - 1, rank.stageIndex() + 1));
            inventory.setItem(NEXT_RANK_SLOT, item(next.material(), text("menu.next-rank", Map.of("rank", next.name())),
                    lines("menu.next-rank-lore", Map.of("start", next.startScore()))));
        }

        String stat = plugin.getLeaderboardDefaultStat();
        List<DataStore.StoredSnapshot> ranking = plugin.getLeaderboardRanking(stat);
        List<String> entries = new ArrayList<>();
        // Shows at most getLeaderboardGuiEntryCount entries, with 1-based positions.
        for (int i = 0; i < Math.min(ranking.size(), plugin.getLeaderboardGuiEntryCount()); i++) {
            DataStore.StoredSnapshot entry = ranking.get(i);
            // Rank sorts by rank score, every other stat by the snapshot value.
            double value = stat.equals("rank")
                    ? rankService.getRank(Bukkit.getOfflinePlayer(entry.uuid())).score()
                    : entry.stats().value(stat);
            entries.add(text("menu.leaderboard.entry", Map.of(
                    "position", i + 1, "player", entry.name(), "value", plugin.getStatsService().formatNumber(value)
            )));
        }
        inventory.setItem(LEADERBOARD_SLOT, item(Material.GOLD_INGOT, text("menu.leaderboard.title", Map.of("stat", label(stat))), entries));

        StreakService streakService = plugin.getStreakService();
        if (streakService.isEnabled()) {
            StreakService.StreakInfo streak = streakService.getStreak(player.getUniqueId());
            inventory.setItem(STREAK_SLOT, item(Material.EXPERIENCE_BOTTLE, text("menu.streak", Map.of("current", streak.current())),
                    lines("menu.streak-lore", Map.of("best", streak.best(), "progress", streak.progressPercent()))));
        }

        List<String> goals = new ArrayList<>();
        for (GoalService.Goal goal : plugin.getGoalService().getGoals()) {
            // Each goal's percent is measured against this player's snapshot.
            goals.add(text("menu.goal", Map.of("label", goal.label(), "percent", goal.percent(stats))));
        }
        inventory.setItem(GOALS_SLOT, item(Material.BOOK, text("menu.goals", Map.of()), goals));

        // At most nine achievements fill slots 36-44 in list order; any after the ninth are not
        // shown.
        if (plugin.getAchievementService().isEnabled()) {
            List<AchievementService.AchievementProgress> progress = plugin.getAchievementService().getProgress(player, stats);
            for (int i = 0; i < Math.min(9, progress.size()); i++) {
                AchievementService.AchievementProgress entry = progress.get(i);
                List<String> lore = new ArrayList<>();
                // A blank description adds no empty lore line.
                if (!entry.achievement().description().isBlank()) lore.add(entry.achievement().description());
                lore.add(entry.completed() ? text("menu.achievement-completed", Map.of())
                        : text("menu.achievement-progress", Map.of("percent", entry.percent())));
                inventory.setItem(ACHIEVEMENT_SLOT + i, item(icon(entry.achievement().icon()),
                        text("menu.achievement", Map.of("label", entry.achievement().label())), lore));
            }
        }

        // The switch item shows whether the display is on at opening time.
        inventory.setItem(DISPLAY_SLOT, displayItem(player, plugin.getDisplayManager().isEnabled(player)));
        inventory.setItem(CLOSE_SLOT, item(Material.BARRIER, text("menu.close", Map.of()), List.of()));
    }

    private ItemStack displayItem(Player player, boolean displayed) {
        return item(displayed ? Material.LIME_DYE : Material.GRAY_DYE,
                text(displayed ? "menu.display-on" : "menu.display-off", Map.of()),
                lines("menu.display-lore", Map.of("mode", plugin.getDisplayManager().getMode(player))));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        // Every click is cancelled, shift-clicks and number keys from the player's own inventory
        // included, so nothing moves in or out.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots count the menu first, so only clicks on its own slots 49 and 53 act; slots in
        // the player's inventory have raw numbers from 54 up.
        if (event.getRawSlot() == DISPLAY_SLOT) {
            // With mode none the switch turns the display on in display.default-mode, as
            // /basicstats settings toggle does.
            if (plugin.getDisplayManager().getMode(player).equals("none")) {
                plugin.getDisplayManager().setMode(player, plugin.getConfig().getString("display.default-mode", "sidebar"));
            } else {
                plugin.getDisplayManager().toggle(player);
            }
            // Only this item is redrawn; the rest of the menu keeps its opening values.
            event.getInventory().setItem(DISPLAY_SLOT, displayItem(player, plugin.getDisplayManager().isEnabled(player)));
        } else if (event.getRawSlot() == CLOSE_SLOT) {
            // Closing inside the click handler is not allowed, so it waits for the next tick.
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        // Drags fire their own event rather than a click, so they are cancelled here too.
        if (event.getInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }

    private String label(String stat) {
        return plugin.getMessageService().raw("menu.leaderboard.stats." + stat, stat);
    }

    private String text(String key, Map<String, ?> values) {
        return plugin.getMessageService().legacy(plugin.message(key, values));
    }

    private List<String> lines(String key, Map<String, ?> values) {
        // Each message line is converted separately, giving one lore line per configured line.
        return plugin.getMessageService().list(key, values).stream().map(plugin.getMessageService()::legacy).toList();
    }

    /**
     * Achievement icons come from the config, so an unknown name falls back to a nether star.
     */
    private static Material icon(String name) {
        try {
            // valueOf needs the exact upper-case enum name, so a lower-case "diamond" falls back
            // to the star.
            return Material.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return Material.NETHER_STAR;
        }
    }

    /**
     * Package-private so SetupMenu builds its switch items the same way.
     */
    static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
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
