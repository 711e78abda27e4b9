// Stand-in for the Bukkit server console: the console lines that act out what players do, and the server's built-in commands; the real server is not available here.
package com.selsator.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;

/**
 * Console lines (run on the main thread between ticks):
 * join NAME [op] | quit NAME | NAME /COMMAND... | /COMMAND... | perm NAME NODE true|false | op NAME | deop NAME
 * | stat NAME STATISTIC [MATERIAL] VALUE | break NAME MATERIAL | place NAME MATERIAL | craft NAME MATERIAL [AMOUNT] [shift [PER_SLOT[,PER_SLOT...]]]
 * | damage NAME AMOUNT | hit NAME VICTIM AMOUNT [projectile] | death NAME MESSAGE... | team TEAM NAME... | click NAME SLOT [right|shift]
 * | drag NAME SLOT... | tab [NAME] /LINE | show NAME | papi NAME TEXT... | tick N ("wait SECONDS" and "stop" are handled by the server's run()).
 */
final class ConsoleLines {
    private final StandInServer server;

    ConsoleLines(StandInServer server) { this.server = server; }

    private void say(String text) { server.output().line("[console] " + text); }

    void execute(String line) {
        try {
            run(line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            say("Cannot run '" + line + "': " + ex.getMessage());
        }
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.console(), line.substring(1));
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(online(w[1]));
            case "perm" -> {
                PlayerData data = server.data(w[1]);
                data.grants.put(w[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(w[3]));
                server.savePlayers();
                say(data.name + ": " + w[2] + " = " + Boolean.parseBoolean(w[3]));
            }
            case "op", "deop" -> {
                server.setOp(w[1], w[0].equalsIgnoreCase("op"));
                say((w[0].equalsIgnoreCase("op") ? "Made " : "Made not op: ") + w[1] + (w[0].equalsIgnoreCase("op") ? " a server operator" : ""));
            }
            case "stat" -> stat(w);
            case "break" -> breakBlock(online(w[1]), block(w[2]));
            case "place" -> place(online(w[1]), block(w[2]));
            case "craft" -> craft(online(w[1]), material(w[2]), Arrays.copyOfRange(w, 3, w.length));
            case "damage" -> damage(online(w[1]), Double.parseDouble(w[2]));
            case "hit" -> hit(online(w[1]), w[2], Double.parseDouble(w[3]), w.length > 4 && w[4].equalsIgnoreCase("projectile"));
            case "death" -> death(online(w[1]), rest(line, 2));
            case "team" -> team(w);
            case "click" -> click(online(w[1]), Integer.parseInt(w[2]), w.length > 3 ? w[3] : "left");
            case "drag" -> drag(online(w[1]));
            case "tab" -> tab(w[1].startsWith("/") ? server.console() : online(w[1]), rest(line, w[1].startsWith("/") ? 1 : 2));
            case "show" -> show(online(w[1]));
            case "papi" -> server.output().line("[papi] " + Placeholders.resolve(server.getOfflinePlayer(w[1]), rest(line, 2)));
            case "tick" -> {
                int ticks = Integer.parseInt(w[1]);
                for (int i = 0; i < ticks; i++) server.scheduler().tick();
            }
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) server.playerCommand(online(w[0]), rest(line, 1));
                else say("Unknown console line: " + line);
            }
        }
    }

    /** The text after the first n words, spacing kept. */
    private static String rest(String line, int words) {
        String text = line.trim();
        for (int i = 0; i < words; i++) {
            int space = text.indexOf(' ');
            if (space < 0) return "";
            text = text.substring(space + 1).stripLeading();
        }
        return text;
    }

    private StandInPlayer online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return (StandInPlayer) player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("no material " + name);
        return material;
    }

    private static Material block(String name) {
        Material material = material(name);
        if (!material.isBlock() || material.isAir()) throw new IllegalArgumentException(name + " is not a block");
        return material;
    }

    private void stat(String[] w) {
        Statistic statistic = Statistic.valueOf(w[2].toUpperCase(Locale.ROOT));
        Material material = w.length > 4 ? material(w[3]) : null;
        int value = Integer.parseInt(w[w.length - 1]);
        server.stats().set(server.getOfflinePlayer(w[1]).getUniqueId(), statistic, material, value, true);
        say(w[1] + " " + statistic + (material == null ? "" : " " + material) + " = " + value);
    }

    private void cancelled(String what) { say(what + " was cancelled"); }

    private void breakBlock(StandInPlayer player, Material material) {
        BlockBreakEvent event = new BlockBreakEvent(new StandInEntities.SimpleBlock(material), player);
        server.plugins().callEvent(event);
        if (event.isCancelled()) cancelled("BlockBreakEvent");
        else player.increment(Statistic.MINE_BLOCK, material, 1);
    }

    private void place(StandInPlayer player, Material material) {
        server.plugins().callEvent(new BlockPlaceEvent(new StandInEntities.SimpleBlock(material), player));
    }

    /** The recipe the console line crafts: a few real shapes, else one cobblestone makes the item. */
    static Recipe recipe(Material result, int amount) {
        int count = amount > 0 ? amount : switch (result) {
            case OAK_PLANKS, STICK, TORCH -> 4;
            case IRON_INGOT -> 9;
            default -> 1;
        };
        ItemStack output = new ItemStack(result, count);
        return switch (result) {
            case OAK_PLANKS -> new ShapelessRecipe(output).addIngredient(Material.OAK_LOG);
            case IRON_INGOT -> new ShapelessRecipe(output).addIngredient(Material.IRON_BLOCK);
            case STICK -> new ShapedRecipe(output).shape("P", "P").setIngredient('P', Material.OAK_PLANKS);
            case TORCH -> new ShapedRecipe(output).shape("C", "S").setIngredient('C', Material.COAL).setIngredient('S', Material.STICK);
            case CRAFTING_TABLE -> new ShapedRecipe(output).shape("PP", "PP").setIngredient('P', Material.OAK_PLANKS);
            case CHEST -> new ShapedRecipe(output).shape("PPP", "P P", "PPP").setIngredient('P', Material.OAK_PLANKS);
            case IRON_BLOCK -> new ShapedRecipe(output).shape("III", "III", "III").setIngredient('I', Material.IRON_INGOT);
            case IRON_PICKAXE -> new ShapedRecipe(output).shape("III", " S ", " S ").setIngredient('I', Material.IRON_INGOT).setIngredient('S', Material.STICK);
            default -> new ShapelessRecipe(output).addIngredient(Material.COBBLESTONE);
        };
    }

    /** The 3x3 matrix holding the recipe's ingredients; the n-th used slot holds perSlot[n] items, the last count repeating. */
    static ItemStack[] matrix(Recipe recipe, int[] perSlot) {
        ItemStack[] matrix = new ItemStack[9];
        int used = 0;
        if (recipe instanceof ShapedRecipe shaped) {
            Map<Character, RecipeChoice> ingredients = shaped.getChoiceMap();
            String[] rows = shaped.getShape();
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    RecipeChoice choice = ingredients.get(rows[r].charAt(c));
                    if (choice != null) matrix[r * 3 + c] = new ItemStack(choice.getItemStack().getType(), perSlot[Math.min(used++, perSlot.length - 1)]);
                }
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            List<RecipeChoice> ingredients = shapeless.getChoiceList();
            for (int i = 0; i < ingredients.size(); i++) matrix[i] = new ItemStack(ingredients.get(i).getItemStack().getType(), perSlot[Math.min(i, perSlot.length - 1)]);
        }
        return matrix;
    }

    /** craft NAME MATERIAL [AMOUNT] [shift [PER_SLOT[,PER_SLOT...]]]: a click on the result of a crafting table; shift crafts as often as the matrix allows. */
    private void craft(StandInPlayer player, Material material, String[] options) {
        int amount = 0;
        boolean shift = false;
        int[] perSlot = {1};
        for (String option : options) {
            if (option.equalsIgnoreCase("shift")) {
                shift = true;
                perSlot = new int[] {64};
            } else if (shift) perSlot = Arrays.stream(option.split(",")).mapToInt(Integer::parseInt).toArray();
            else amount = Integer.parseInt(option);
        }
        Recipe recipe = recipe(material, amount);
        StandInInventories.Crafting table = new StandInInventories.Crafting(recipe.getResult(), matrix(recipe, perSlot));
        CraftItemEvent event = new CraftItemEvent(recipe, table, player, shift);
        server.plugins().callEvent(event);
        if (event.isCancelled()) {
            cancelled("CraftItemEvent");
            return;
        }
        // Each craft takes one item from every used slot, so the fullest shift-click makes as many crafts as the emptiest slot holds.
        int crafts = shift ? Arrays.stream(table.getMatrix()).filter(item -> item != null).mapToInt(ItemStack::getAmount).min().orElse(1) : 1;
        player.increment(Statistic.CRAFT_ITEM, material, crafts * recipe.getResult().getAmount());
    }

    private void damage(StandInPlayer player, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(player, amount);
        server.plugins().callEvent(event);
        addDamage(player, Statistic.DAMAGE_TAKEN, event.getFinalDamage());
    }

    private static void addDamage(StandInPlayer player, Statistic statistic, double amount) {
        int tenths = (int) Math.round(amount * 10D);
        if (tenths > 0) player.increment(statistic, null, tenths);
    }

    private void hit(StandInPlayer attacker, String victimName, double amount, boolean projectile) {
        StandInPlayer victimPlayer = (StandInPlayer) server.getPlayerExact(victimName);
        Entity victim = victimPlayer != null ? victimPlayer : new StandInEntities.Mob(server, victimName.toUpperCase(Locale.ROOT));
        Entity damager = projectile ? new StandInEntities.ArrowEntity(server, attacker) : attacker;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, amount);
        server.plugins().callEvent(event);
        addDamage(attacker, Statistic.DAMAGE_DEALT, event.getFinalDamage());
        if (victimPlayer != null) addDamage(victimPlayer, Statistic.DAMAGE_TAKEN, event.getFinalDamage());
    }

    private void death(StandInPlayer player, String message) {
        PlayerDeathEvent event = new PlayerDeathEvent(player, message.isEmpty() ? player.getName() + " died" : message);
        server.plugins().callEvent(event);
        player.increment(Statistic.DEATHS, null, 1);
        server.scoreboards().addToCriteria(Criteria.DEATH_COUNT, player.getName(), 1);
        server.broadcastMessage(event.getDeathMessage());
    }

    private void team(String[] w) {
        StandInScoreboards.Board main = (StandInScoreboards.Board) server.getScoreboardManager().getMainScoreboard();
        StandInScoreboards.TeamImpl team = main.team(w[1], Arrays.asList(w).subList(2, w.length));
        say("Team " + team.getName() + ": " + String.join(", ", team.getEntries()));
    }

    /** click NAME SLOT [left|right|shift]: a click on a raw slot of the open view; uncancelled, the player takes a top item. */
    private void click(StandInPlayer player, int rawSlot, String kind) {
        StandInInventories.Chest top = player.openView();
        if (top == null) throw new IllegalArgumentException(player.getName() + " has no inventory open");
        InventoryClickEvent event = new InventoryClickEvent(top, player, rawSlot, kind.equalsIgnoreCase("shift"));
        server.plugins().callEvent(event);
        String who = "[" + player.getName() + "] [click] slot " + rawSlot + ": ";
        if (event.isCancelled()) {
            server.output().line(who + "cancelled");
            return;
        }
        ItemStack item = rawSlot >= 0 && rawSlot < top.items.length ? top.items[rawSlot] : null;
        if (item == null) {
            server.output().line(who + "nothing taken");
            return;
        }
        top.setItem(rawSlot, null);
        server.output().line(who + "took " + describe(item));
    }

    /** drag NAME SLOT...: the player drags an item over raw slots of the open view. */
    private void drag(StandInPlayer player) {
        StandInInventories.Chest top = player.openView();
        if (top == null) throw new IllegalArgumentException(player.getName() + " has no inventory open");
        InventoryDragEvent event = new InventoryDragEvent(top, player);
        server.plugins().callEvent(event);
        server.output().line("[" + player.getName() + "] [drag] " + (event.isCancelled() ? "cancelled" : "done"));
    }

    /** tab [NAME] /LINE: the completions the command offers for the line's last word (the sender is the console without NAME). */
    private void tab(CommandSender sender, String typed) {
        String line = typed.substring(1);
        // Console lines come trimmed: a bare command name stands for "/name " with an empty word to complete.
        String[] words = (line.contains(" ") ? line : line + " ").split(" ", -1);
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) throw new IllegalArgumentException("no plug-in command " + words[0]);
        List<String> completions = command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (completions == null) {
            // As on the server: no answer from the plug-in completes the names of online players.
            String last = words[words.length - 1].toLowerCase(Locale.ROOT);
            completions = server.getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        server.output().line("[tab] " + String.join(", ", completions));
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        StandInItemMeta meta = (StandInItemMeta) item.getItemMeta();
        if (meta.displayName() != null) text.append(" \"").append(Output.plain(meta.displayName())).append('"');
        for (String lore : meta.lore()) text.append(" | ").append(Output.plain(lore));
        return text.toString();
    }

    private void show(StandInPlayer player) {
        String p = "[" + player.getName() + "] ";
        StandInScoreboards.Board board = (StandInScoreboards.Board) player.getScoreboard();
        StandInScoreboards.Obj sidebar = board.objective(DisplaySlot.SIDEBAR);
        if (sidebar == null) {
            server.output().line(p + "[sidebar] (none)");
        } else {
            server.output().line(p + "[sidebar] " + Output.plain(sidebar.getDisplayName()));
            for (Map.Entry<String, Integer> score : scores(sidebar)) server.output().line(p + "[sidebar] " + Output.plain(score.getKey()) + ": " + score.getValue());
        }
        StandInScoreboards.Obj list = board.objective(DisplaySlot.PLAYER_LIST);
        if (list != null) {
            List<String> values = new ArrayList<>();
            for (Map.Entry<String, Integer> score : scores(list)) values.add(score.getKey() + "=" + score.getValue());
            server.output().line(p + "[tablist] " + Output.plain(list.getDisplayName()) + ": " + String.join(", ", values));
        }
        server.output().line(p + "[actionbar] " + (player.lastActionBar() == null ? "(none)" : player.lastActionBar()));
        boolean anyBar = false;
        for (StandInBossBar bar : server.bossBars()) {
            if (!bar.getPlayers().contains(player)) continue;
            anyBar = true;
            server.output().line(p + "[bossbar] " + Output.plain(bar.title()) + " (" + Math.round(bar.progress() * 100D) + "%)");
        }
        if (!anyBar) server.output().line(p + "[bossbar] (none)");
        server.output().line(p + "[tab-header] " + Output.plain(player.header()).replace("\n", " / "));
        server.output().line(p + "[tab-footer] " + Output.plain(player.footer()).replace("\n", " / "));
        server.output().line(p + "[list-name] " + Output.plain(player.listName()));
        StandInInventories.Chest top = player.openView();
        if (top == null) {
            server.output().line(p + "[inventory] (none)");
            return;
        }
        server.output().line(p + "[inventory] " + Output.plain(top.title) + " (" + top.items.length + " slots)");
        for (int slot = 0; slot < top.items.length; slot++) {
            if (top.items[slot] != null) server.output().line(p + "[inventory] " + slot + ": " + describe(top.items[slot]));
        }
    }

    /** Scores of an objective as the game lists them: highest first, then by entry. */
    private static List<Map.Entry<String, Integer>> scores(StandInScoreboards.Obj obj) {
        List<Map.Entry<String, Integer>> entries;
        synchronized (obj.board) {
            entries = new ArrayList<>(Map.copyOf(obj.scores).entrySet());
        }
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        return entries;
    }

    /** The server's own commands, for a command line no plug-in registered; false if there is none of that name. */
    boolean builtIn(CommandSender sender, String label, String[] args) {
        if (!List.of("say", "give", "op", "deop", "list", "plugins", "pl", "version", "ver", "tell", "msg", "reload").contains(label)) return false;
        // Only operator status decides here, unlike the server's own commands, which check
        // permission nodes that ops hold by default, so a node granted with a perm line does not
        // open these commands.
        boolean needsOp = List.of("say", "give", "op", "deop", "reload").contains(label);
        if (needsOp && !sender.isOp()) {
            sender.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        switch (label) {
            case "say" -> server.broadcastMessage("[" + (sender instanceof Player pl ? pl.getName() : "Server") + "] " + String.join(" ", args));
            case "tell", "msg" -> {
                Player target = args.length > 1 ? server.getPlayerExact(args[0]) : null;
                if (target == null) sender.sendMessage("No player was found");
                else target.sendMessage(sender.getName() + " whispers to you: " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            }
            case "give" -> {
                Player target = args.length > 1 ? server.getPlayerExact(args[0]) : null;
                Material material = args.length > 1 ? Material.matchMaterial(args[1]) : null;
                if (target == null || material == null) {
                    sender.sendMessage("Usage: /give <player> <item> [amount]");
                } else {
                    // Only the message is sent: unlike the server's /give, no item reaches the
                    // target's inventory.
                    int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                    sender.sendMessage("Gave " + amount + " [" + material.getKey().getKey() + "] to " + target.getName());
                }
            }
            case "op", "deop" -> {
                if (args.length < 1) {
                    sender.sendMessage("Usage: /" + label + " <player>");
                } else {
                    server.setOp(args[0], label.equals("op"));
                    sender.sendMessage(label.equals("op") ? "Made " + args[0] + " a server operator" : "Made " + args[0] + " no longer a server operator");
                }
            }
            case "list" -> {
                List<String> names = new ArrayList<>();
                server.getOnlinePlayers().stream().sorted(Comparator.comparing(Player::getName)).forEach(pl -> names.add(pl.getName()));
                sender.sendMessage("There are " + names.size() + " of a max of " + server.getMaxPlayers() + " players online: " + String.join(", ", names));
            }
            case "reload" -> {
                // The server's /reload: every plug-in is disabled and enabled again while players stay online.
                for (org.bukkit.plugin.Plugin plugin : server.plugins().plugins()) {
                    server.plugins().disablePlugin(plugin);
                    server.plugins().enablePlugin(plugin);
                }
                sender.sendMessage("Reload complete.");
            }
            case "plugins", "pl" -> {
                List<String> names = new ArrayList<>();
                for (org.bukkit.plugin.Plugin plugin : server.plugins().plugins()) names.add(plugin.getDescription().getName());
                sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
            }
            default -> sender.sendMessage("This server is running " + server.getName() + " version " + server.getVersion() + " (API version " + server.getBukkitVersion() + ")");
        }
        return true;
    }
}
