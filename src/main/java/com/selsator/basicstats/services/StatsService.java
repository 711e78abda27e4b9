/*
 * Builds per-player statistics from the server's built-in Statistic counters and from counters
 * kept in DataStore into a StatsSnapshot, keeping each snapshot for half a second, and formats
 * numbers, durations and dates from the plugin config. Its event handlers add to the DataStore
 * counters for block breaks, placements, crafting and damage, and after each change they clear the
 * plugin's player and leaderboard caches. Join and quit handlers store a snapshot through
 * saveSnapshot. reload fills the style fields that the format methods read, so the constructor
 * calls it before registering the listener.
 */
package com.selsator.basicstats.services;

import com.selsator.basicstats.Main;
import com.selsator.basicstats.api.StatsSnapshot;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class StatsService implements Listener {

    private final Main plugin;
    private final DataStore dataStore;
    private String numberStyle;
    private int decimalPlaces;
    private String timeStyle;
    private String datePattern;
    private static final long STATS_CACHE_MILLIS = 500L;
    /**
     * The third constructor argument makes this an access-ordered map, so each get or put moves
     * the entry to the end and the first key in iteration is the least recently used one, which
     * getStats evicts.
     */
    private final Map<UUID, CachedStats> statsCache = new LinkedHashMap<>(16, 0.75F, true);

    public StatsService(Main plugin, DataStore dataStore) {
        this.plugin = plugin;
        this.dataStore = dataStore;
        reload();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void reload() {
        FileConfiguration config = plugin.getConfig();
        // Unknown styles fall back to "plain" or "compact", and decimal places are clamped to
        // 0..6, so a configured 9 becomes 6 and -1 becomes 0.
        this.numberStyle = config.getString("format.number-style", "plain").toLowerCase(Locale.ROOT);
        if (!numberStyle.equals("plain") && !numberStyle.equals("grouped") && !numberStyle.equals("compact")) numberStyle = "plain";
        this.decimalPlaces = Math.max(0, Math.min(6, config.getInt("format.decimal-places", 2)));
        this.timeStyle = config.getString("format.time-style", "compact").toLowerCase(Locale.ROOT);
        if (!timeStyle.equals("compact") && !timeStyle.equals("clock") && !timeStyle.equals("words")) timeStyle = "compact";
        this.datePattern = config.getString("format.date-pattern", "dd.MM.yyyy HH:mm");
        // Emptying the cache makes the next getStats call read fresh values for every player.
        this.statsCache.clear();
    }

    public StatsSnapshot getStats(OfflinePlayer player) {
        UUID playerId = player.getUniqueId(); long now = System.currentTimeMillis();
        CachedStats cached = statsCache.get(playerId);
        // A cached snapshot is reused only while it is younger than 500 ms: stored at t=1000, a
        // call at 1499 hits and a call at 1500 recomputes.
        if (cached != null && now - cached.timestamp() < STATS_CACHE_MILLIS) return cached.snapshot();
        int deaths = statistic(player, Statistic.DEATHS);
        int playerKills = statistic(player, Statistic.PLAYER_KILLS);
        int mobKills = statistic(player, Statistic.MOB_KILLS);
        int jumps = statistic(player, Statistic.JUMP);
        // Centimetres become kilometres by dividing by 100000, so 250000 cm gives 2.5.
        long walkedCm = statistic(player, Statistic.WALK_ONE_CM);
        int ticks = statistic(player, Statistic.PLAY_ONE_MINUTE);
        // PLAY_ONE_MINUTE is read as ticks at 20 per second, so 72000 ticks give 1.0 hours; the
        // damage counters are stored in hundredths and divided by 100 here.
        StatsSnapshot snapshot = new StatsSnapshot(deaths, playerKills, mobKills, jumps, walkedCm / 100000.0, ticks / 20.0 / 3600.0,
                dataStore.getCounter(player.getUniqueId(), "blocks-broken"),
                dataStore.getCounter(player.getUniqueId(), "blocks-placed"),
                dataStore.getCounter(player.getUniqueId(), "items-crafted"),
                dataStore.getCounter(player.getUniqueId(), "damage-dealt") / 100.0,
                dataStore.getCounter(playerId, "damage-taken") / 100.0);
        statsCache.put(playerId, new CachedStats(now, snapshot));
        // At most one entry, the least recently used, is dropped per call, which holds the cache
        // at 4096 players.
        if (statsCache.size() > 4096) statsCache.remove(statsCache.keySet().iterator().next());
        return snapshot;
    }

    public double value(StatsSnapshot stats, String key) { return stats.value(key); }

    /**
     * Clock style does not split out days, so 90000 gives "25:00:00". Words style leaves out zero
     * parts except seconds, so 3605 gives "1h 5s". Compact style pads the smaller units, so 3725
     * gives "1h 02m 05s" and 65 gives "1m 05s".
     */
    public String formatDuration(long seconds) {
        if (timeStyle.equals("clock")) {
            long hours = seconds / 3600; long minutes = seconds % 3600 / 60; long secs = seconds % 60;
            return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, secs);
        }
        long days = seconds / 86400; long hours = seconds % 86400 / 3600; long minutes = seconds % 3600 / 60; long secs = seconds % 60;
        if (timeStyle.equals("words")) return (days > 0 ? days + "d " : "") + (hours > 0 ? hours + "h " : "") + (minutes > 0 ? minutes + "m " : "") + secs + "s";
        if (days > 0) return String.format(Locale.ROOT, "%dd %02dh %02dm %02ds", days, hours, minutes, secs);
        if (hours > 0) return String.format(Locale.ROOT, "%dh %02dm %02ds", hours, minutes, secs);
        return String.format(Locale.ROOT, "%dm %02ds", minutes, secs);
    }

    /**
     * Compact style shortens values of 1000 or more to one decimal with a suffix, so 1500 gives
     * "1,5K" in German and "1.5K" in English. Smaller values, and every value in the other styles,
     * use the pattern below.
     */
    public String formatNumber(double value) {
        if (numberStyle.equals("compact")) {
            double absolute = Math.abs(value);
            if (absolute >= 1_000_000_000D) return decimal(value / 1_000_000_000D, 1) + "B";
            if (absolute >= 1_000_000D) return decimal(value / 1_000_000D, 1) + "M";
            if (absolute >= 1_000D) return decimal(value / 1_000D, 1) + "K";
        }
        StringBuilder pattern = new StringBuilder("0");
        // The "#" digits drop trailing zeros, so with two places 2.0 prints as "2" and 0.125
        // rounds half up to "0.13".
        if (decimalPlaces > 0) pattern.append('.').append("#".repeat(decimalPlaces));
        // The locale is looked up from the config on every call, so a language change takes effect
        // without reload.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(numberLocale());
        DecimalFormat format = new DecimalFormat(pattern.toString(), symbols);
        format.setGroupingUsed(numberStyle.equals("grouped"));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public String formatDate(long millis) {
        // An invalid configured pattern makes ofPattern throw IllegalArgumentException, and the
        // fallback then formats with the default pattern and no locale; both branches use the
        // server's default time zone.
        try { return DateTimeFormatter.ofPattern(datePattern).withLocale(numberLocale()).format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }
        catch (IllegalArgumentException e) { return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }
    }

    /**
     * Hyphenated names, underscored names and short aliases are all accepted, and "damage" means
     * damage dealt. Resetting deaths also clears the rank penalty. An unknown name throws before
     * any cache is invalidated.
     */
    public void resetStatistic(Player player, String statistic) {
        switch (statistic.toLowerCase(Locale.ROOT)) {
            case "deaths" -> {
                player.setStatistic(Statistic.DEATHS, 0);
                dataStore.resetRankPenalty(player.getUniqueId());
            }
            case "player-kills", "player_kills" -> player.setStatistic(Statistic.PLAYER_KILLS, 0);
            case "mob-kills", "mob_kills" -> player.setStatistic(Statistic.MOB_KILLS, 0);
            case "jumps" -> player.setStatistic(Statistic.JUMP, 0);
            case "walked-km", "walked_km", "walked" -> player.setStatistic(Statistic.WALK_ONE_CM, 0);
            case "playtime-hours", "playtime_hours", "playtime" -> player.setStatistic(Statistic.PLAY_ONE_MINUTE, 0);
            case "blocks-broken", "blocks_broken", "blocks" -> dataStore.resetCounter(player.getUniqueId(), "blocks-broken");
            case "blocks-placed", "blocks_placed", "placed" -> dataStore.resetCounter(player.getUniqueId(), "blocks-placed");
            case "items-crafted", "items_crafted", "crafted" -> dataStore.resetCounter(player.getUniqueId(), "items-crafted");
            case "damage-dealt", "damage_dealt", "damage" -> dataStore.resetCounter(player.getUniqueId(), "damage-dealt");
            case "damage-taken", "damage_taken" -> dataStore.resetCounter(player.getUniqueId(), "damage-taken");
            default -> throw new IllegalArgumentException("Unknown statistic: " + statistic);
        }
        plugin.invalidatePlayerCache(player.getUniqueId());
        plugin.invalidateLeaderboardCache();
    }

    public void resetAll(Player player) {
        // Each supported key must be a name the switch accepts, because an unknown one throws and
        // stops the loop partway.
        for (String key : StatsSnapshot.supportedKeys()) resetStatistic(player, key);
        dataStore.resetStatistics(player.getUniqueId());
        plugin.invalidatePlayerCache(player.getUniqueId());
        plugin.invalidateLeaderboardCache();
    }

    public void invalidate(UUID playerId) { statsCache.remove(playerId); }

    private String decimal(double value, int places) {
        DecimalFormat format = new DecimalFormat("0." + "#".repeat(places), DecimalFormatSymbols.getInstance(numberLocale()));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Only "en", in any case, selects US formatting; any other value, including the default "de",
     * selects German.
     */
    private Locale numberLocale() { return plugin.getConfig().getString("language", "de").equalsIgnoreCase("en") ? Locale.US : Locale.GERMANY; }

    public void saveSnapshot(OfflinePlayer player) {
        // A player whose name is unknown is stored under the UUID string.
        String name = player.getName() == null ? player.getUniqueId().toString() : player.getName();
        // The leaderboard cache is only invalidated when the store reports that it saved the
        // snapshot.
        if (dataStore.saveSnapshot(player.getUniqueId(), name, getStats(player))) plugin.invalidateLeaderboardCache();
    }

    /**
     * MONITOR priority with ignoreCancelled means a break is counted only after every other
     * handler has run and none has cancelled it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) { UUID id = event.getPlayer().getUniqueId(); dataStore.incrementCounter(id, "blocks-broken"); plugin.invalidatePlayerCache(id); plugin.invalidateLeaderboardCache(); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) { UUID id = event.getPlayer().getUniqueId(); dataStore.incrementCounter(id, "blocks-placed"); plugin.invalidatePlayerCache(id); plugin.invalidateLeaderboardCache(); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        // Crafts triggered by anything other than a player are not counted.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int amount = craftAmount(event);
        UUID id = player.getUniqueId(); dataStore.incrementCounter(id, "items-crafted", amount); plugin.invalidatePlayerCache(id); plugin.invalidateLeaderboardCache();
    }

    /**
     * getFinalDamage is the damage left after reductions, and addDamage keeps it as hundredths.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageTaken(EntityDamageEvent event) { if (event.getEntity() instanceof Player player) addDamage(player, "damage-taken", event.getFinalDamage()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageDealt(EntityDamageByEntityEvent event) {
        // Damage counts for a player who hits directly or who shot the projectile; any other
        // damager records nothing.
        Player attacker = event.getDamager() instanceof Player player ? player
                : event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter ? shooter : null;
        // This invalidation also runs when the damage rounds to zero and addDamage stores nothing.
        if (attacker != null) { addDamage(attacker, "damage-dealt", event.getFinalDamage()); plugin.invalidatePlayerCache(attacker.getUniqueId()); }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Dropping the cached snapshot makes saveSnapshot read current values.
        invalidate(event.getPlayer().getUniqueId());
        long first = event.getPlayer().getFirstPlayed();
        // A first-played time of zero or less falls back to the current time, and the store only
        // writes it when no value exists yet.
        dataStore.setFirstJoinIfAbsent(event.getPlayer().getUniqueId(), first > 0 ? first : System.currentTimeMillis());
        saveSnapshot(event.getPlayer());
    }

    /**
     * The snapshot is saved before the cache entry is removed, so it may come from a cache entry
     * up to 500 ms old.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) { saveSnapshot(event.getPlayer()); invalidate(event.getPlayer().getUniqueId()); plugin.invalidatePlayerCache(event.getPlayer().getUniqueId()); }

    /**
     * A statistic the player object rejects with IllegalArgumentException reads as 0.
     */
    private int statistic(OfflinePlayer player, Statistic statistic) { try { return player.getStatistic(statistic); } catch (IllegalArgumentException ignored) { return 0; } }

    // Damage is stored in hundredths so the counter stays integral.
    private void addDamage(Player player, String key, double amount) {
        // Negative amounts count as zero, so 4.5 damage stores 450, while 0.004 rounds to 0 and
        // leaves the counter and caches untouched.
        long scaled = Math.max(0L, Math.round(Math.max(0D, amount) * 100D));
        if (scaled > 0L) {
            dataStore.incrementCounter(player.getUniqueId(), key, scaled);
            plugin.invalidatePlayerCache(player.getUniqueId());
            plugin.invalidateLeaderboardCache();
        }
    }

    private record CachedStats(long timestamp, StatsSnapshot snapshot) {}

    // On shift-click, simulates repeated crafting against the matrix to count how many results are produced.
    private int craftAmount(CraftItemEvent event) {
        Recipe recipe = event.getRecipe();
        // Without a recipe or result the craft counts as one item.
        if (recipe == null || recipe.getResult() == null) return 1;
        int resultAmount = Math.max(1, recipe.getResult().getAmount());
        // A normal click yields one batch, so a recipe whose result is 4 sticks counts 4.
        if (!event.isShiftClick()) return resultAmount;
        CraftingInventory crafting = event.getInventory();
        // Recipes that are neither shaped nor shapeless give no choices and count as one batch.
        List<RecipeChoice> choices = recipeChoices(recipe); if (choices.isEmpty()) return resultAmount;
        ItemStack[] matrix = crafting.getMatrix();
        int crafted = 0;
        // The simulation changes only these copied stack sizes, never the matrix items; empty and
        // air slots start at 0.
        int[] remaining = Arrays.stream(matrix).mapToInt(item -> item == null || item.getType().isAir() ? 0 : item.getAmount()).toArray();
        // Each simulated craft takes at least one item, so the total item count in the grid bounds
        // the loop.
        final int maxPossibleCrafts = Math.max(1, Arrays.stream(matrix).filter(item -> item != null && !item.getType().isAir()).mapToInt(ItemStack::getAmount).sum());
        while (crafted < maxPossibleCrafts && consumeOneRecipe(matrix, remaining, choices)) crafted++;
        // One log yielding 4 planks, with 10 logs in the grid, gives 10 crafts and counts 40; a
        // failed simulation still counts one batch.
        return Math.max(resultAmount, crafted * resultAmount);
    }

    private List<RecipeChoice> recipeChoices(Recipe recipe) {
        if (recipe instanceof ShapelessRecipe shapeless) return List.copyOf(shapeless.getChoiceList());
        if (recipe instanceof ShapedRecipe shaped) {
            List<RecipeChoice> choices = new ArrayList<>();
            // Rows are read one character at a time through the choice map, and characters with no
            // mapping, such as spaces, are skipped. A 2x2 shape of one planks symbol therefore
            // gives four choices.
            for (String row : shaped.getShape()) for (int i = 0; i < row.length(); i++) {RecipeChoice choice = shaped.getChoiceMap().get(row.charAt(i)); if (choice != null) choices.add(choice);}
            return choices;
        }
        return List.of();
    }

    private boolean consumeOneRecipe(ItemStack[] matrix, int[] remaining, List<RecipeChoice> choices) {
        // consumed records how many items this one craft took from each slot, so a slot serves at
        // most one ingredient per craft.
        int[] consumed = new int[remaining.length];
        for (RecipeChoice choice : choices) {
            boolean found = false;
            for (int i = 0; i < matrix.length; i++) {
                ItemStack item = matrix[i];
                // Each ingredient takes one item from the first matching slot that still has any
                // left and that this craft has not taken from yet.
                if (remaining[i] <= 0 || consumed[i] > 0 || item == null || !choice.test(item)) continue;
                remaining[i]--; consumed[i]++; found = true; break;
            }
            // When an ingredient cannot be matched, the items already taken are put back, so
            // remaining only reflects completed crafts and the caller's loop stops.
            if (!found) { for (int i = 0; i < remaining.length; i++) remaining[i] += consumed[i]; return false; }
        }
        return true;
    }
}
